/*
 * User name and password sent when registering a user, with each field bound through @Key.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

public class EmployeeCredentials {
    @Key public String userName;
    @Key public String password;
}
