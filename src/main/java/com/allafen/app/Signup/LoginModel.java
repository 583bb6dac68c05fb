/*
 * Plain holder that Gson fills from the server's JSON; SmsVerification reads only errNum and
 * treats "0" as success, and anything else as failure.
 */
package com.allafen.app.Signup;

/**
 * The server's answer to Login (read with Gson).
 */
public class LoginModel
{
    private String errNum;
    private String profilePic;
    private String status;
    private String name;

    public String getErrNum()
    {
        return errNum;
    }

    public String getProfilePic()
    {
        return profilePic;
    }

    public String getStatus()
    {
        return status;
    }

    public String getName()
    {
        return name;
    }
}
