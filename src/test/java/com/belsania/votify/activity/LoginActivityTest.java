package com.belsania.votify.activity;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belsania.votify.R;
import com.belsania.votify.utils.SharedVariables;

import backend.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        System.setProperty("facebook.me", "{\"id\":\"fb100\",\"name\":\"Ann Lee\",\"email\":\"ann@example.com\",\"gender\":\"female\"}");
    }

    private LoginActivity openLoginFromStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    @Test
    public void facebookSignInCreatesTheUserAndOpensTheFeed() throws Exception {
        final LoginActivity login = openLoginFromStart();
        login.findViewById(R.id.buttonLoginFacebook).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(1, server.users.size());
        StubServer.User user = server.users.values().iterator().next();
        assertEquals("Ann Lee", user.fullname);
        assertEquals("fb100", user.facebookId);
        assertEquals(user.apiKey, SharedVariables.APIKEY);
        assertEquals("Ann Lee", SharedVariables.currentUser.fullname);
    }
}
