/*
 * Receives an authorization result as an AuthRecord, alone or with a millisecond time.
 */
package com.welleren;

public interface AuthorizationListener {
	void onSuccessAt(AuthRecord lastModule,long milliSeconds);
	void onSuccess(AuthRecord lastModuleIfAny);

}
