/*
 * An ArrayList of products that also carries a section name, fixed by the constructor.
 */
package com.EvnoLin.SayTheSameThing;

import java.util.ArrayList;

/**
 * A named section of the store.
 */
public class ProductList extends ArrayList<Product> {

	private static final long serialVersionUID = 1L;

	private String name;

	public ProductList(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
