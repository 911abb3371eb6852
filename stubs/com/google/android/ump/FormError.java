package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's FormError.
 */
public class FormError {
}
