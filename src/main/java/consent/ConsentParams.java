package consent;

/** The parameters of a consent request (ConsentController.requestConsent); none are set here. */
public final class ConsentParams {
}
