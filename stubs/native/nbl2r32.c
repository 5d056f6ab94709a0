/* Stand-in for the vendor's RP1210 driver of BL2 adapters, libnbl2r32.so: the app loads it and
 * calls nothing in it, so it is empty. */
