/*
 * Empty class with no fields or methods.
 */
package com.dormevio.android.corrlinksvideo.client;

public class LoginService {

}
