/*
 * Contract for an editor that binds an object of type T, validates input, and applies or cancels.
 */
package com.gardaria.zaldalix.ui;

public interface IEntityConfigurer<T> {
	
	void bind(T object);
	
	boolean hasValidInput();
	
	void cancel();
	
	void apply();

}
