// Stand-in for Google Play services plus (a sign-in service, not available here): the entry points the app names.
package com.google.android.gms.plus;

public class Plus {
    public static final Object API = "plus";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final People PeopleApi = new People();

    public static class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
