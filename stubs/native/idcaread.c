/*
 * Stand-in for the vendor's ID card library (libidcaread), which can't be had. JniCall loads it
 * beside libwlt2bmp but calls nothing in it.
 */
