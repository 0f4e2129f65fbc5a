/** Each test's app starts when the test first asks for it, after Online.freshProcess(), as a new process would. */
@LazyApplication(LazyApplication.LazyLoad.ON)
package com.melvarex.games.minhato;

import org.robolectric.annotation.experimental.LazyApplication;
