/*
 * Declares no fields, constructors or methods beyond those inherited from Object.
 */
package com.allafen.donation.view;

public class BarChartView{
}
