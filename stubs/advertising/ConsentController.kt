// Stand-in for the ad SDK's user consent form (GDPR consent); never created here, since no ad network runs.
package advertising

class ConsentController
