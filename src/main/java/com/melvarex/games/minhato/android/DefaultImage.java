/*
 * An empty marker type that implements Tag and adds no members.
 */
package com.melvarex.games.minhato.android;

import com.melvarex.games.api.Tag;

public class DefaultImage implements Tag {
}
