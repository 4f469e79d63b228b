package com.dormelin.jinx;

import java.lang.reflect.Method;

/**
 * One callback per kind of failing entry point; only function and macro errors return a value.
 */
public interface ErrorHandler {
	Object functionError(String method, Method function, Throwable cause);
	Object macroError(String method, Method function, Throwable cause);
	void menuError(String menu, String item, String method, Method function, Throwable cause);
	void actionError(String method, Method function, Throwable cause);
}
