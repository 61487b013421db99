// Stand-in for an in-app billing purchase (there is no Play Store here); the app reads no member of it.
package com.galberia.torrentwiz.util;

public class Purchase {
}
