/*
 * Callback contract with two no-argument notifications: onStep and passValue.
 */
package com.allafen.donation.service;

public interface StepListener  {

    void onStep();

    void passValue();
}
