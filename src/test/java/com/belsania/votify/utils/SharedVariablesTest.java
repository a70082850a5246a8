/*
 * Saves a signed-in user and API key into SharedPreferences, empties them in memory, and reloads
 * them. It then checks that ClearUserData drops that user while other keys in the same preferences
 * file survive. LoadUserData's boolean reports whether a saved user was found.
 */
package com.belsania.votify.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsania.votify.StandIns;
import com.belsania.votify.models.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedVariablesTest {

    @Test
    public void theUserSurvivesARestartAndSignOutForgetsOnlyIt() throws Exception {
        StandIns.fresh();
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SharedVariables.LoadUserData(context));

        UserModel user = new UserModel();
        user.userId = 7;
        user.fullname = "Ann";
        user.birthday = "1990-05-17 00:00:00";
        user.twitterLink = "https://twitter.com/ann";
        user.autoPostTwitter = true;
        user.notifyExpire = false;
        SharedVariables.currentUser = user;
        SharedVariables.APIKEY = "key-7";
        SharedVariables.SaveUserData(context);
        SharedPreferences pref = context.getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
        // Written straight into the same VOTIFY_PREFERENCES file after SaveUserData, so the end of
        // the test can show that clearing removes only the user's entries; commit() writes
        // synchronously.
        pref.edit().putString("ACCESS_TOKEN", "t").putString("REMEMBERED_USERS", "3,4").commit();

        SharedVariables.currentUser = null;
        // Blanking the in-memory copies makes the assertions below depend only on what
        // LoadUserData read back.
        SharedVariables.APIKEY = "";
        assertTrue(SharedVariables.LoadUserData(context));
        assertEquals("key-7", SharedVariables.APIKEY);
        assertEquals(7, SharedVariables.currentUser.userId);
        // The birthday string must come back exactly as saved, time part included, and both
        // booleans must keep their opposite values.
        assertEquals("1990-05-17 00:00:00", SharedVariables.currentUser.birthday);
        assertTrue(SharedVariables.currentUser.autoPostTwitter);
        assertFalse(SharedVariables.currentUser.notifyExpire);

        SharedVariables.ClearUserData(context);
        assertNull(SharedVariables.currentUser);
        assertFalse(SharedVariables.LoadUserData(context));
        assertEquals("t", pref.getString("ACCESS_TOKEN", ""));
        assertEquals("3,4", pref.getString("REMEMBERED_USERS", ""));
    }
}
