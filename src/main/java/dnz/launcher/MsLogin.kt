package dnz.launcher

/** A running Microsoft device-code sign-in. (skeleton: filled by the Accounts issue) */
class MsLogin(val userCode: String, val verificationUri: String)
