// Stand-in for the Facebook Android SDK 3 (a sign-in service, not available here): a Graph object
// over its JSON, viewed through any of the model interfaces.
package com.facebook.model;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public interface GraphObject {
    JSONObject getInnerJSONObject();

    Object getProperty(String propertyName);

    final class Factory {
        private Factory() {
        }

        /**
         * getId and getName read "id" and "name"; getData reads the "data" array.
         */
        @SuppressWarnings("unchecked")
        public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
            return (T) Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[]{graphObjectClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if (name.equals("getInnerJSONObject")) return json;
                            if (name.equals("getProperty")) return json.opt((String) args[0]);
                            if (name.equals("getId")) return json.optString("id", null);
                            if (name.equals("getName")) return json.optString("name", null);
                            if (name.equals("getData")) return new GraphObjectList.Of<GraphObject>(json.optJSONArray("data"), GraphObject.class);
                            if (name.equals("toString")) return json.toString();
                            if (name.equals("hashCode")) return json.hashCode();
                            if (name.equals("equals")) return proxy == args[0];
                            throw new UnsupportedOperationException(name);
                        }
                    });
        }
    }
}
