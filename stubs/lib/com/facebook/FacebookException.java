// Stand-in for the Facebook SDK's FacebookException (sign-in service not used): the error type of its callbacks.
package com.facebook;

public class FacebookException extends RuntimeException {
}
