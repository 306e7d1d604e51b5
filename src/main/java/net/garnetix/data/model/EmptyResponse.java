/*
 * Supplies a body type with no fields for a call whose response content is not read, such as the
 * captcha request.
 */
package net.garnetix.data.model;

public class EmptyResponse {
}
