// Stand-in for the map library's pin listener (a pin keeps it; nothing here calls it).
package com.synera.api;

public interface IPinListener {
}
