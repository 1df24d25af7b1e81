#!/bin/sh
# Makes the certificates for runs and tests against the stand-ins (SuklServer.java, UzisServer.java).
# Usage: stubs/make-certs.sh FOLDER   (every store and key password is "changeit")
#   server.p12      the stand-ins' key store (SAN localhost, 127.0.0.1)
#   server.cer      its certificate: the eOčkování connector's cert/GeoTrust.cer
#   truststore.p12  the same certificate for the SÚKL connector's -Djavax.net.ssl.trustStore
#   doctor-ssl.pfx, doctor-ca.pfx  the doctor's SSL and CA (signing) certificates
#   expired.pfx, expiring.pfx      an SSL certificate that has expired and one that expires within 30 days
set -e
mkdir -p "${1:-certs}"
cd "${1:-certs}"
rm -f server.p12 server.cer truststore.p12 doctor-ssl.pfx doctor-ca.pfx expired.pfx expiring.pfx
key() {
    keytool -genkeypair -keyalg RSA -keysize 2048 -storetype PKCS12 -storepass changeit -keypass changeit "$@"
}
key -alias server -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -keystore server.p12
keytool -exportcert -rfc -alias server -keystore server.p12 -storepass changeit -file server.cer
keytool -importcert -noprompt -alias server -file server.cer -keystore truststore.p12 -storetype PKCS12 -storepass changeit
key -alias ssl -dname "CN=Lekar SSL" -validity 3650 -keystore doctor-ssl.pfx
key -alias ca -dname "CN=Lekar CA" -validity 3650 -keystore doctor-ca.pfx
key -alias ssl -dname "CN=Lekar SSL" -startdate -2y -validity 365 -keystore expired.pfx
key -alias ssl -dname "CN=Lekar SSL" -validity 10 -keystore expiring.pfx
