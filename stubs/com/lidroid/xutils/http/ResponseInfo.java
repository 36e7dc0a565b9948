/* Stand-in for xUtils 2's ResponseInfo (see HttpUtils): what a finished request gives; AppUpdatePlugin reads nothing of it. */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
}
