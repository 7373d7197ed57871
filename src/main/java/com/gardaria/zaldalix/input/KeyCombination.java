/*
 * Key codes compared as an unordered multiset: equals and hashCode both use sorted copies, so (A,
 * B) equals (B, A) while (A, A) differs from (A).
 */
package com.gardaria.zaldalix.input;

import java.util.Arrays;

/**
 * Keys pressed together (libGDX key codes), in any order.
 */
public class KeyCombination {
	private final int[] keys;

	public KeyCombination(int... keys) {
		this.keys = keys.clone();
	}

	/**
	 * Returns the internal array itself, so writing through it changes equality and hash.
	 */
	public int[] getKeys() {
		return keys;
	}

	private int[] sorted() {
		int[] copy = keys.clone();
		Arrays.sort(copy);
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof KeyCombination && Arrays.equals(sorted(), ((KeyCombination) obj).sorted());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(sorted());
	}
}
