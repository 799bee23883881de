// Stand-in for the Facebook SDK's FacebookAuthorizationException (sign-in service not used): the authorisation error type.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
}
