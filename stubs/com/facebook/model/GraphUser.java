// Stand-in for the Facebook Android SDK 3 (a sign-in service, not available here): a Graph user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
