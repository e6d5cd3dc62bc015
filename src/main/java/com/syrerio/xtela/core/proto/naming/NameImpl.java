/*
 * Implements javax.naming.Name over a Vector of strings split on '/', with no quoting or escaping.
 * The mutators change this instance in place and return it, whereas clone, getPrefix and getSuffix
 * build new instances over copied vectors. Ordering, equality and hash all come from the component
 * list alone.
 */
package com.syrerio.xtela.core.proto.naming;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.Name;

/**
 * A simple javax.naming.Name of components separated by '/'.
 */
public class NameImpl implements Name {

	private static final long serialVersionUID = 1L;

	private Vector<String> components = new Vector<String>();

	/**
	 * @param name components separated by '/'; an empty string gives no component.
	 */
	public NameImpl(String name) {
		// A null name and a string of only '/' both give an empty name, because StringTokenizer
		// skips empty tokens: "/a//b/" gives [a, b].
		if (name != null) {
			StringTokenizer st = new StringTokenizer(name, "/");
			while (st.hasMoreTokens()) {
				components.addElement(st.nextToken());
			}
		}
	}

	/**
	 * Uses the given vector without copying, so each caller passes a fresh one.
	 */
	private NameImpl(Vector<String> comps) {
		components = comps;
	}

	public Object clone() {
		return new NameImpl(new Vector<String>(components));
	}

	/**
	 * Compares component by component, then by length: "a/b" sorts before "a/c", and "a" sorts
	 * before "a/b".
	 */
	public int compareTo(Object obj) {
		if (!(obj instanceof NameImpl)) {
			throw new ClassCastException("Not a NameImpl: " + obj);
		}
		NameImpl other = (NameImpl) obj;
		int n = Math.min(size(), other.size());
		for (int i = 0; i < n; i++) {
			int c = get(i).compareTo(other.get(i));
			if (c != 0) {
				return c;
			}
		}
		return size() - other.size();
	}

	public boolean equals(Object obj) {
		return (obj instanceof NameImpl) && components.equals(((NameImpl) obj).components);
	}

	public int hashCode() {
		return components.hashCode();
	}

	public int size() {
		return components.size();
	}

	public boolean isEmpty() {
		return components.isEmpty();
	}

	public Enumeration<String> getAll() {
		return new Vector<String>(components).elements();
	}

	public String get(int posn) {
		return components.elementAt(posn);
	}

	/**
	 * posn may equal size(): getPrefix(size()) copies the whole name.
	 */
	public Name getPrefix(int posn) {
		checkRange(posn);
		return new NameImpl(new Vector<String>(components.subList(0, posn)));
	}

	public Name getSuffix(int posn) {
		checkRange(posn);
		return new NameImpl(new Vector<String>(components.subList(posn, size())));
	}

	public boolean startsWith(Name n) {
		if (n == null || n.size() > size()) {
			return false;
		}
		for (int i = 0; i < n.size(); i++) {
			if (!get(i).equals(n.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean endsWith(Name n) {
		if (n == null || n.size() > size()) {
			return false;
		}
		int off = size() - n.size();
		for (int i = 0; i < n.size(); i++) {
			if (!get(off + i).equals(n.get(i))) {
				return false;
			}
		}
		return true;
	}

	public Name addAll(Name suffix) throws InvalidNameException {
		for (int i = 0; i < suffix.size(); i++) {
			components.addElement(suffix.get(i));
		}
		return this;
	}

	/**
	 * Inserting at posn + i keeps the added components in order: adding [x, y] at 1 to [a, b]
	 * gives [a, x, y, b].
	 */
	public Name addAll(int posn, Name n) throws InvalidNameException {
		checkRange(posn);
		for (int i = 0; i < n.size(); i++) {
			components.insertElementAt(n.get(i), posn + i);
		}
		return this;
	}

	public Name add(String comp) {
		components.addElement(comp);
		return this;
	}

	public Name add(int posn, String comp) {
		checkRange(posn);
		components.insertElementAt(comp, posn);
		return this;
	}

	/**
	 * There is no checkRange here; Vector.remove throws ArrayIndexOutOfBoundsException for a bad
	 * position.
	 */
	public Object remove(int posn) {
		return components.remove(posn);
	}

	/** @return the components joined by '/'. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < components.size(); i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(components.elementAt(i));
		}
		return sb.toString();
	}

	private void checkRange(int posn) {
		if (posn < 0 || posn > size()) {
			throw new ArrayIndexOutOfBoundsException(posn);
		}
	}
}
