package jp.tallelin.mvnbeans.utils;

public class CastUtils {
	
	// unchecked cast to the type inferred at the call site
	public static final <E> E cast (Object obj) {
		// Never fails here; a wrong type throws ClassCastException where the caller uses the
		// result.
		return (E) obj;
	}
}
