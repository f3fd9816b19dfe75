/*
 * Holds the employee returned by user registration, with each field bound by name.
 */
package be.belmetor.primetime.rest.model;

import com.google.api.client.util.Key;

public class Employee {
    @Key public String firstName;
    @Key public String lastName;
    @Key public String employeeCode;
}
