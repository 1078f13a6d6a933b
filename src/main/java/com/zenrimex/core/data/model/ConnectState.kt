/*
 * Lists the stages and outcomes of connecting to a host, and maps each one to a string resource
 * for display. The when in toStringId covers every constant with no else branch, so adding a
 * constant without a branch stops compilation.
 */
package com.zenrimex.core.data.model

import com.zenrimex.core.R

enum class ConnectState {
	Connecting,
	Authenticated,
	Failed,
	RequirePsw,             // require password
	WaitForConfirm,
	Disconnected,
	Authenticating,
	Connected,
	Rejected,
	WrongPsw,
	ApplyCredential,
	SendCredential,
	WrongCredential,
	CredentialExpired,
	ApplyCredentialFailed,
	CredentialNotAllow,
	RejectRemote,
	NeedUpgradeHost,
	TargetHostNotFound,
	NetworkError;

	companion object {
		fun toStringId(state: ConnectState) :Int {
			return when (state) {
				Connected -> R.string.connected
				Connecting -> R.string.connecting
				Authenticated -> R.string.successfully_authenticated
				Failed -> R.string.connect_failed
				RequirePsw -> R.string.password_required
				WaitForConfirm -> R.string.CONNECTION_NEEDCONFIRM
				Disconnected -> R.string.disconnected
				Authenticating -> R.string.authenticating
				Rejected -> R.string.host_reject_connect
				WrongPsw ->	R.string.psw_error
				// Credential exchange steps show the same text as Connecting, so the user sees one
				// ongoing phase.
				ApplyCredential -> R.string.connecting
				SendCredential -> R.string.connecting
				WrongCredential -> R.string.credential_error
				CredentialExpired -> R.string.credential_expired
				ApplyCredentialFailed -> R.string.apply_credential_failed
				// CredentialNotAllow has no message of its own and shows the generic failure text.
				CredentialNotAllow -> R.string.connect_failed
				RejectRemote -> R.string.host_reject_connect
				NeedUpgradeHost -> R.string.update_host_to_use
				TargetHostNotFound -> R.string.target_host_not_found
				NetworkError -> R.string.main_connect_status_network_error
			}
		}
	}
}
