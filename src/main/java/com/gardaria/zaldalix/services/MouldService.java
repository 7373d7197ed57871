/*
 * Class with a single load method whose body performs no work.
 */
package com.gardaria.zaldalix.services;

public class MouldService {
    public void load() {
        
    }
}
