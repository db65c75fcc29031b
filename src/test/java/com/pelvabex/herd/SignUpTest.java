package com.pelvabex.herd;

import android.content.Intent;

import com.pelvabex.herd.view.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void setUp() throws Exception {
        AppRun.start();
    }

    @Test
    public void signUpByPhoneReachesHome() throws Exception {
        LoginActivity login = AppRun.login();
        Intent home = AppRun.signUp(login, "+15555550100");
        assertNotNull(home);
        assertEquals("15555550100", App.gu().phone);
    }
}
