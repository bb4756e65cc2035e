package dnz.launcher

/** A running Microsoft device-code sign-in: the code the user enters on the page, and how to poll for it. */
class MsLogin(
    val userCode: String,
    val verificationUri: String,
    val deviceCode: String,
    val interval: Long,
)
