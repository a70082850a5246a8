// Stand-in for the Facebook Android SDK 3 (a sign-in service, not available here): a list answer.
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
    GraphObjectList<GraphObject> getData();
}
