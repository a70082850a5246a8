// Stand-in for Google Play services plus (a sign-in service, not available here): the people API. The signed-in person is
// the JSON object of the "google.person" setting, the people in their circles the JSON array of
// "google.visible".
package com.google.android.gms.plus;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class People {

    public interface LoadPeopleResult {
        Status getStatus();

        PersonBuffer getPersonBuffer();
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        try {
            return new Person(new JSONObject(System.getProperty("google.person", "{}")));
        } catch (Exception ex) {
            return new Person(new JSONObject());
        }
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        final List<Person> people = new ArrayList<Person>();
        try {
            JSONArray visible = new JSONArray(System.getProperty("google.visible", "[]"));
            for (int i = 0; i < visible.length(); i++) people.add(new Person(visible.getJSONObject(i)));
        } catch (Exception ignored) {
        }
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.SUCCESS);
            }

            @Override
            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer(people);
            }
        });
    }
}
