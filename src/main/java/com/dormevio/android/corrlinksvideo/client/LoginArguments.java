/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.dormevio.android.corrlinksvideo.client;

public class LoginArguments {

}
