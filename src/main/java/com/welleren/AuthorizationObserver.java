package com.welleren;

/**
 * Every registered observer receives each result.
 */
public interface AuthorizationObserver {
	void onSuccessAt(AuthRecord lastModule,long milliSeconds);
	void onSuccess(AuthRecord lastModuleIfAny);

}
