// Plain stand-in for Google Play services' com.google.android.gms.plus.model.people.PersonBuffer.
package com.google.android.gms.plus.model.people;

import java.util.List;

public class PersonBuffer {
	private final List<Person> people;

	public PersonBuffer(List<Person> people) {
		this.people = people;
	}

	public int getCount() {
		return people.size();
	}

	public Person get(int position) {
		return people.get(position);
	}

	/** The stand-in holds no native data, so there is nothing to release. */
	public void close() {
	}
}
