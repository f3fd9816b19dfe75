/*
 * Immutable event carrying the Employee given at construction, returned as-is by getEmployee.
 */
package be.belmetor.primetime.otto;

import be.belmetor.primetime.rest.model.Employee;

public class UserRegisteredEvent {

	final Employee employee;

	public UserRegisteredEvent(Employee employee) {
		this.employee = employee;
	}

	public Employee getEmployee() {
		return employee;
	}
}
