package org.evdevia.util.lang;

/**
 * Two values held together, e.g. a service registration and the servlet it registered.
 */
public class Pair<F, S> {
	/**
	 * Only the references are stored. Nulls are allowed.
	 */
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		super();
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
