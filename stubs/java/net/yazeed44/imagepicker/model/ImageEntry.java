/*
 * Stand-in for the yazeed44 image picker library, which the registry does not serve: the app only
 * names this type (as the element type of a list whose size it reads), so it has no members.
 */
package net.yazeed44.imagepicker.model;

/**
 * One picked image.
 */
public class ImageEntry {
}
