package com.gardaria.zaldalix.utils;

/**
 * Simple dispose interface for releasing resources on termination.
 */
public interface IDisposable {

	void dispose() throws Exception;
	
}
