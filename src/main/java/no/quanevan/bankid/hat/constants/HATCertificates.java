/*
 * Holds eight built-in PEM root certificates, turns them into X509Certificate objects, and uses
 * them either to find the root that signed a given CA certificate or to build a set of TrustAnchor
 * objects. Every public method starts from getBankIDRootCertificates, which parses all constants
 * again through a CertificateFactory from the provider named by SecurityProvider, so parsed
 * objects are never shared between calls. The lookups choose a candidate by matching the input's
 * issuer name to a root's subject name. They accept that candidate only after the input's
 * signature verifies with the root's public key. The order of the constants array fixes the order
 * in which candidates are tried.
 */
package no.quanevan.bankid.hat.constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.util.LogHelper;

/**
 * Class with the available BankID Root certificates +4096 bit ones.
 */
public class HATCertificates {

	/**
	 * Each PEM constant keeps its BEGIN and END markers and embeds its line breaks as \n, so the
	 * string can be fed unchanged to a CertificateFactory. None of these constants is read
	 * directly; they are reached only through the BANKID_ROOT_CERTIFICATES array below.
	 */
	final private static String BANKID_ROOT_CERTIFICATE_DEVLAB =
			"-----BEGIN CERTIFICATE-----\nMIID6TCCAtGgAwIBAgIEPX2ylzANBgkqhkiG9w0BAQUFADB3MQswCQYDVQQGEwJO\nTzEsMCoGA1UEChMjREVWTEFCIC0gRk5IIG9nIFNwYXJlYmFua2ZvcmVuaW5nZW4x\nGDAWBgNVBAsTD0RFVkxBQiAtIEJhbmtJRDEgMB4GA1UEAxMXREVWTEFCIC0gQmFu\na0lEIFJvb3QgQ0EwHhcNMDIwOTEwMDg1MTM4WhcNMjgwOTAzMDg1MTM4WjB3MQsw\nCQYDVQQGEwJOTzEsMCoGA1UEChMjREVWTEFCIC0gRk5IIG9nIFNwYXJlYmFua2Zv\ncmVuaW5nZW4xGDAWBgNVBAsTD0RFVkxBQiAtIEJhbmtJRDEgMB4GA1UEAxMXREVW\nTEFCIC0gQmFua0lEIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEK\nAoIBAQDnjMFY522hHOdoL2/nBZbbfKNTrahQl49/Tub1XTHmzwkvHIUtA3AubH2L\ngxc/gFfJd/Tfn2n+k2YaGDlRn5tYg6AhBv0FJ7rj0YAaUb1h16zCnb1EAZYsk/8n\nHWQFtB9Oig4U4t1sC+f3JJeF4/FDiJ0FTrobDKHcY/DesSYpJc/79ER/kBbqkB/0\n78T8hSuC0oBkxMxHhPW+MtdWcZ91HIpbyUFf+odb9HXcMLRIN1HFhopabdpVevsU\nLmZCroV+UT40uKugMdUlGu/pCJ9d6dIXX/Gtmb8Fx6l2gThZtY/mEdcsTSorm3e8\nnBs+r/6iCs/WJ7Fq1QjQZa5nW2M1AgMBAAGjfTB7MBIGA1UdEwEB/wQIMAYBAf8C\nAQEwFQYDVR0gBA4wDDAKBghghEIBEAEEATAdBgNVHQ4EFgQUlV8HLkClV+4UNrD0\n4565caR/wWUwHwYDVR0jBBgwFoAUlV8HLkClV+4UNrD04565caR/wWUwDgYDVR0P\nAQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4IBAQBPPLMugTaMNkcHdFaCeYioNt6n\n4/t2yMnrTmHtvBf7E6ZX88Pk9h897FgxuYjXXiuwdXrxbJ3S+W2mzllrqKArTbjg\nKDNFY963Sg/lw4aefPavgoHT8LG+IfftuuSyswKNsx5KpaMEicUweneAXnRqK5g3\n6MQub/gbKuxfEaNQtAsBBD1jkygKpAkslucmRc5obM92gglW8JwrWHF5T5oNDcp4\nn5EW8f3yxvUp92cIi+8C0INOGdw1ZqFOq9y7j1Tk1GyfBygQYGOSbtssG4c51Q3h\nQJCPLGaa83JclWT7kmRd0xm3pFl+cgFxkIipLOZzlqfOvp3zTr4onH3zigpi\n-----END CERTIFICATE-----\n";

	/**
	 * Paired with the constant above; the array below lists this one first of the pair, so it is
	 * tried first whenever both share a subject name.
	 */
	final private static String BANKID_ROOT_CERTIFICATE_DEVLAB_4096 =
			"-----BEGIN CERTIFICATE-----\nMIIF5jCCA86gAwIBAgIBZDANBgkqhkiG9w0BAQsFADB3MQswCQYDVQQGEwJOTzEs\nMCoGA1UECgwjREVWTEFCIC0gRk5IIG9nIFNwYXJlYmFua2ZvcmVuaW5nZW4xGDAW\nBgNVBAsMD0RFVkxBQiAtIEJhbmtJRDEgMB4GA1UEAwwXREVWTEFCIC0gQmFua0lE\nIFJvb3QgQ0EwHhcNMDkwMjA2MDg0NjQ1WhcNMzUwMjA2MDg0NjQ1WjB3MQswCQYD\nVQQGEwJOTzEsMCoGA1UECgwjREVWTEFCIC0gRk5IIG9nIFNwYXJlYmFua2ZvcmVu\naW5nZW4xGDAWBgNVBAsMD0RFVkxBQiAtIEJhbmtJRDEgMB4GA1UEAwwXREVWTEFC\nIC0gQmFua0lEIFJvb3QgQ0EwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoIC\nAQC+ObtRSqIpVyMsd9cIclbLGvG9UvCaBR038apr6tlVlg807Qh95m77XOGojZ/6\nSGh7K0+KIqdbrrgd/LhgKJq1nIknhRlkyA8UOSiEeJD70wLNoiQbXYFkE/Eh94/h\nxe4GnTnYu90bv9LgXwGI3sXysH/iqKWQ2tSfSpHsHbbEiVBHhSjs6IM49xXE/6+M\nnGY15wjxVdBzMq9VIByqxnHtgMHyPRMZV+VeBP9T1NXA2FS9gctmtUyiyIVBKRAd\nrqKmHDiX8mgRe3HtVIL65RqR+1HHD8X5eCQqIwCNrCeq+RZHw4oOLEBhmmYRIKJ4\nnSuagh/j4r/iaWe5qS5HGwrh/OFYJHFVueqJA3ma47vdcs3/uDJ0LsxMu72t1B59\njko6r+HS7jwOV+Pn+4H6lFgXIMHHNxRztIAvvaC0OSRzkxgOOEWoe+o/31bLnQBx\nCPMSAZLoC5mi2NNoZg6+/MslVLzco5vVKSS9mhSDbiwy1xULlN6vxG3EgBV/JVqZ\nwZgplD3+rsXX+QOG1UqmYfeKLwLtvGGsAMc7R1kjqj7nR9/xxD+A405srjpao3Xa\n2V5v8t+udyxKawTreSx2DeydCxI+5+0A67XYXKQNqWUQG00YlTG2DclpzD0j843j\n6uFULta1pvlWqJIlIGRnEKkWQC3G1QVzuB0CJabLfUMVpQIDAQABo30wezASBgNV\nHRMBAf8ECDAGAQH/AgEBMBUGA1UdIAQOMAwwCgYIYIRCARABBAEwDgYDVR0PAQH/\nBAQDAgEGMB8GA1UdIwQYMBaAFGjYStGHomupmQmbRg5TXroy4GrBMB0GA1UdDgQW\nBBRo2ErRh6JrqZkJm0YOU166MuBqwTANBgkqhkiG9w0BAQsFAAOCAgEAkuKvOwIq\nkdU/Ij/0YE8h8GXkQ1Xr60J9/1syM5L3Y4mgkY08+tC5pIXFElfK1OaI2iZLqtY9\nlwd0lleHN8TZs63b2BsPbJwg01Tc8zBKR8IL5NN4bP/EIPYqM28WKYiP+Lxp3ehW\nZVpFNgmzJpwpzKrn4fErM37J9n30OE1PVlJ1cBtniCKB4xbWc4swP3dbTIRdRcIf\nDc36I1ZD3eH5bAW00S2rAv/ffRK9/7j6zhfKwCjwGboDblBK7kMBzK+9W50i6LUK\noa7DxEasLOOJr3DRy09TkKqf5DjV5AAbX6/8VNzZwI94rIz5E+MHuOyB+1M/7K+0\nDM8Ksw6IEITdlKY8UWX6jMUwV7cxKivKoGdYBp+AGa8ufAIn14tEvpbOwBxPgAc+\n9q/ULO2peO6soilXYL/PHi3Vrr2Viou3/1k1SMDnpH1exHq0TzzYCmC87QIMwh6Y\nfd6polH7DkfYktQZ2gAkC0TzXafkzOoPRlx212mu+jneeurY69ha4qcrnhduuoT4\niGloyfvln7lKbt/XTu9G4Z4AbOLzvTZxOdaKELxngmv9kx0AtrSpr97RINUodnUB\n288yHlXxA0tnVCBEj6p/WDFo2kJdf/WsEoAx8kkz9ONNRn/SjVhS3X1iZQL1NS3Y\nZoQfsVrWPHRVSNuJzRjypxS0uTjFbgM6stA=\n-----END CERTIFICATE-----\n";

	final private static String BANKID_ROOT_CERTIFICATE_TESTLAB =
			"-----BEGIN CERTIFICATE-----\nMIID7zCCAtegAwIBAgIEPbkJCTANBgkqhkiG9w0BAQUFADB6MQswCQYDVQQGEwJO\nTzEtMCsGA1UEChMkVEVTVExBQiAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2Vu\nMRkwFwYDVQQLExBURVNUTEFCIC0gQmFua0lEMSEwHwYDVQQDExhURVNUTEFCIC0g\nQmFua0lEIFJvb3QgQ0EwHhcNMDIxMDI1MDkwNDEyWhcNMjgxMDE4MDgwNDEyWjB6\nMQswCQYDVQQGEwJOTzEtMCsGA1UEChMkVEVTVExBQiAtIEZOSCBvZyBTcGFyZWJh\nbmtmb3JlbmluZ2VuMRkwFwYDVQQLExBURVNUTEFCIC0gQmFua0lEMSEwHwYDVQQD\nExhURVNUTEFCIC0gQmFua0lEIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IB\nDwAwggEKAoIBAQDLui5Rt7qaKuhYV0IqUJQVOqXhQQnwF55zv5VJ2+AyV/FZ/JIK\nlp86wA/InljMuGWvi69DtYsI+KzNiuRnLp3pJlKvIKWanZyzwMsaD+ek/Y5eaU8v\nSgvJP9257jAzEwoKZSohyLE2dSdvXAoi5AUfpMQwqRJOoasPtOuZbGP8p9sxnxgV\nvDkfi3zAd9rQgzgh8uhF4T/kNbAVtEYUFeERJj2QidsXNc+dQoJOvncPMt8trt/C\nyaUT2sSE2CmkZWX37qy9FD8YEgUahj54/K5e41CYA9m3cdog2vGxE+X/66+K00QX\nonTKCP/yZORaHk9KTZexhTEhf+hVxOd+jE1tAgMBAAGjfTB7MBIGA1UdEwEB/wQI\nMAYBAf8CAQEwFQYDVR0gBA4wDDAKBghghEIBEAEEATAdBgNVHQ4EFgQUjb/thejL\njEbdF2Pw1JKCHw40SzAwHwYDVR0jBBgwFoAUjb/thejLjEbdF2Pw1JKCHw40SzAw\nDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4IBAQA8IF637dHbfkyie/Dh\nHjKnQFWtDLPDHt9aHI/AHeaPqGESPsNNnFMkn3avmshdarbAg1G9STtbIkmdaa2n\nl8571zIW1Jv/oxWxvaMgcatMcEXi3F4WJs2mzdjSxAVeOn6defP10+eatf4SebC5\noe+hfsTQlkfNjxpAqOcdFM60kPtA/xfdudpuxS+tJcp15q/vfBRAXTGRG14rweFu\ndqcoAaULlZv7I7QJXLRWIeWEsDrXUjUJrA0vGFuEuGPr07kBLi9V5NMTRRUlfb8Q\njKJak2rwD+x9tRDQ4zKIzUAbEisFq+4Xbp+vu5bD82KHUMHF0CXNn+ADqU6WSdBt\nVdfr\n-----END CERTIFICATE-----\n";

	final private static String BANKID_ROOT_CERTIFICATE_TESTLAB_4096 =
			"-----BEGIN CERTIFICATE-----\nMIIF7DCCA9SgAwIBAgIBZDANBgkqhkiG9w0BAQsFADB6MQswCQYDVQQGEwJOTzEt\nMCsGA1UECgwkVEVTVExBQiAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2VuMRkw\nFwYDVQQLDBBURVNUTEFCIC0gQmFua0lEMSEwHwYDVQQDDBhURVNUTEFCIC0gQmFu\na0lEIFJvb3QgQ0EwHhcNMDgxMTI2MTMxOTE3WhcNMzQxMTI2MTMxOTE3WjB6MQsw\nCQYDVQQGEwJOTzEtMCsGA1UECgwkVEVTVExBQiAtIEZOSCBvZyBTcGFyZWJhbmtm\nb3JlbmluZ2VuMRkwFwYDVQQLDBBURVNUTEFCIC0gQmFua0lEMSEwHwYDVQQDDBhU\nRVNUTEFCIC0gQmFua0lEIFJvb3QgQ0EwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAw\nggIKAoICAQDgSU3Qgz2qzi0Hbdo9a6qccUWB3P/2BCuvSXYa+XkFwO5iMJNQHYEZ\nifoEx/vJFWybcS5O2B8yuoIn+OUjbP95P3YYRaaKBiU6h661Lu6dY4vNQP9VxmDh\nBTatZ6gYk+jn/diP0UAwfvq4DsOmF8MD86IeKYC6UTWVrP4ntrdFfDbIqkqVaw+L\n71YF51uLFq6AIXy3/dSiuLXPql64e1DjyPReKevIqRaFMogVWI+OPmZBnYI9P3yz\nJXZYOv27/pH3uHvZQ+EaHzAoJi8orL1hun/Hm0D9gHKPscink0iWuhZb+kf/CFNh\nOArToj9SL06V04bBgJj8PQkod6fkLtRh+5KHHWVzw6mhnghTU7Ch29InG8KTUYqE\nEuk7mpoL29CkMOpitsVrpVKLJq3rdX5cAiGJQp5zRnT8fq3qKn9gSTsYsL2xJLpy\nOQBLvHHrcRq983tAMQeOHO+tUwii5ML+rEMnDcHQf6KtHr3tQNcTgBzmMx2l8X4N\n0KLb6zz4i3Fhf16X38H3gOQK+FeGo1+FtnOOgdIevVNBVArcJh4IU+rIUCNWzeSc\nXBySFOdSp0DV+YzmRoh6YuSTRSqeZHzNzRI/OWiQMt7QTNzXL0+E/edP8/BHdivV\n5DVEb+PyFKGs03GLp8LHmiYcdsD+e/kcjYt0I/Xt19lm27yIGSZCzQIDAQABo30w\nezASBgNVHRMBAf8ECDAGAQH/AgEBMBUGA1UdIAQOMAwwCgYIYIRCARABBAEwDgYD\nVR0PAQH/BAQDAgEGMB8GA1UdIwQYMBaAFOw6iTk/VdjCwMpSP2QG9UfpHJPSMB0G\nA1UdDgQWBBTsOok5P1XYwsDKUj9kBvVH6RyT0jANBgkqhkiG9w0BAQsFAAOCAgEA\nGTmNAZr9JE8mrZ2hOtmSbs0Heuq/G6UyonNIOvjHjyd/OGiKj81K8NU4jtJfM0f9\nn6iXuWDn/SziEOsUfE0ntGkZ7ukCoOdt6YHIdBDV5uw7t5HnfREZ1QoJfqK0o/Y/\nMA5aOvost+eTJwdIATrKtql3ESlMGOBYWiGpFRbRS6l89XY7LsiEA0CDyns/ljRK\n/h4Wtcldz+HmyLMdfDKSFNr/nlqSYapcUl236f5Q5PMK4lJ9nCbn/eV+Bo/WntGx\nqD0MiNxRcbuCvVbP/CnnOnPhofoiEUNQhj3kDG7pujk8/l6i1VbbepfQ3zNXGu/+\ng3rCf3yLPOneFZrElJcdbkBiur7Dnr3otynHJhbnUWYcx8+5TAEkDCDuPvtXl2jg\nW0zAqtmZHuytiGTOFl+Mt2KT6Y7/UQeIBRwwWJcspqTLf2+N0QBmeLim6kqq4hRc\nx/QeSTaOSbPL4t1IdocJTgJP24asYccUxgfum6qZpoIMXSVKEyxIrgNl66nF++JI\n0aXhjWOI/U0oVObapZ8GE4VhdNeUYmd8B+pJ/KY0Xt0stYocyR0667S2WmePH3c1\nKJgLSo7OaKumXRm0rZEf8/TZmkTY+tAA6XSEwhdKk+my+iO16HHJivPyc72+u9OA\njtUHkl3u5s8IviyjhZKxUUttTPGf/Rue4X1bfkha90E=\n-----END CERTIFICATE-----";

	final private static String BANKID_ROOT_CERTIFICATE_PREPROD =
			"-----BEGIN CERTIFICATE-----\nMIID3TCCAsWgAwIBAgIEPPdaRzANBgkqhkiG9w0BAQUFADBxMQswCQYDVQQGEwJO\nTzEqMCgGA1UEChMhVEVTVCAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2VuMRYw\nFAYDVQQLEw1URVNUIC0gQmFua0lEMR4wHAYDVQQDExVURVNUIC0gQmFua0lEIFJv\nb3QgQ0EwHhcNMDIwNTMxMTExMTA4WhcNMjgwNTI0MTExMTA4WjBxMQswCQYDVQQG\nEwJOTzEqMCgGA1UEChMhVEVTVCAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2Vu\nMRYwFAYDVQQLEw1URVNUIC0gQmFua0lEMR4wHAYDVQQDExVURVNUIC0gQmFua0lE\nIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDVxGNPJ27G\nf3vhqeB/WQ9dhTcI7Of6JGJVg5DwoYnyB5STP6lIq6cMUAW+o6wsJ50VNoV5C22z\n2kFq8sHOrjYXB/Ns3UEpD9+X+YURdbI54pAhEjr4vLir5DPGQWQ9lAHxoHaiCu0k\ngicMHX0oz/EaNiXvbhb4VRYneHwcmgGDqXBpFnBwTHzvpLnBdj8czbPMrGgPcefd\nndcucUjgkS6hyPzvgsjzfuhvlUm2IuGmHZDrV7zRlJuGAgz0170J8AaUgavRxvoU\n+UWIHa0EuiTLc0KWw7pXRY8hUnZLu1jvizW9bsNbOqW5LXA8ouGto7XLkcNHWFKR\nIj/yZGUZnb5ZAgMBAAGjfTB7MBIGA1UdEwEB/wQIMAYBAf8CAQEwFQYDVR0gBA4w\nDDAKBghghEIBEAEEATAdBgNVHQ4EFgQU9+gOlMvCHHK1ZbthtJaQLUhRm5EwHwYD\nVR0jBBgwFoAU9+gOlMvCHHK1ZbthtJaQLUhRm5EwDgYDVR0PAQH/BAQDAgEGMA0G\nCSqGSIb3DQEBBQUAA4IBAQA2lWYz3cv2nP0hDGNUXsOwEOQqbJeSLPyCg3BdnvRi\n56aAIbif6lR/CosJHn94jIqPiAZpocR0n6CLZUUykbv3+Np+C18MKFsDl3pfMLox\nSkXPdRaERwxwDm5uBteqbeeyxZBVzRgOnV+uhTOYAVllSHqrTym0Pq9YGqgRzjae\nk06Bo4Ywti7XuZBD70XhdID8n3C2JEFTWiKkfDWFH59/EIw2VL0ex6z7b/SZHtKk\naq1i30PakqvRQkc0y5JL+bPtRQJ9QpuufgtQ9Bsyi3tKVIysu9K5ksr/05Wh4EaB\n3vUzzpiyrwt9GScHVnG1J3j/HiUy7l5cMN+UP88LtK4F\n-----END CERTIFICATE-----\n";

	final private static String BANKID_ROOT_CERTIFICATE_PREPROD_4096 =
			"-----BEGIN CERTIFICATE-----\nMIIF2jCCA8KgAwIBAgIBZDANBgkqhkiG9w0BAQsFADBxMQswCQYDVQQGEwJOTzEq\nMCgGA1UECgwhVEVTVCAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2VuMRYwFAYD\nVQQLDA1URVNUIC0gQmFua0lEMR4wHAYDVQQDDBVURVNUIC0gQmFua0lEIFJvb3Qg\nQ0EwHhcNMDkwMzA2MDkyNDMyWhcNMzUwMzA2MDkyNDMyWjBxMQswCQYDVQQGEwJO\nTzEqMCgGA1UECgwhVEVTVCAtIEZOSCBvZyBTcGFyZWJhbmtmb3JlbmluZ2VuMRYw\nFAYDVQQLDA1URVNUIC0gQmFua0lEMR4wHAYDVQQDDBVURVNUIC0gQmFua0lEIFJv\nb3QgQ0EwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDCUuJ/b5kyoxlm\nEl5auQFvHgwWHq4fqmIde2pslLvHfUFHCptXK/DS0zCVfjZfmIipX7x2dmy1zgbe\nAgp23lWK6LjUuIXC7zAduY9KRCBot8qfUGgPvTh79KC20lMxNEcejiwZQcjgZVxa\n2qLnDD0O9tiNqs6+jTOHViSNu0JsIAmDmJuLBaGK/JrvxzlFLQA+Y4hKFiH8X3al\nf/Rtt23fEVg6VqDJII9+djYfAs4kb8T5ClaDYG7cq0ikCEV8lxGyVs5bM4gUSPtN\nfawMX7GXt6mcyEG+JETP599N+G+3mvfV3zRnpuewvYkJXiGpqnhW0qKoipymEXZa\nSTtyLu7FA//wQBMYPJL0uOcBEacmMAqzABEmRz7fQDsiegiHbgQrtMci7XQEwJqJ\nB9HqbWD56p6fnfNpFnp93jFJaF+WP8yhKGoi43ESLuZzmjx7+N2f41YIypneW5wR\nqE7zA4W+r94IensmsOXs1t970AJPs0EtYNCBpJGepyW30HieGt744/3+CFy4ZIEB\nUeBJDcRP+rI5r02SpCAsFjs159oWJsHmpGJJL42/VlMvVlOTIzvJHsO0wvSVn79n\n6bbDvUNZKQ2wZTI2Rdzb1/5QL9ETvOGaMjTqg+PGPZDCflXfhat2wlxEysBmBcNU\nLo0cjUoayf3SUlt1G1vRHo4XdwqzUQIDAQABo30wezASBgNVHRMBAf8ECDAGAQH/\nAgEBMBUGA1UdIAQOMAwwCgYIYIRCARABBAEwDgYDVR0PAQH/BAQDAgEGMB8GA1Ud\nIwQYMBaAFNNGVyt30mLva8wzxxxcfjOVKqIeMB0GA1UdDgQWBBTTRlcrd9Ji72vM\nM8ccXH4zlSqiHjANBgkqhkiG9w0BAQsFAAOCAgEAeaNiZw3Hsb8sGWGh+q2vFQ4J\nrTu+ITmKMNgwb51DgbUAblypmJguTrcoGxQtuyr/GEiGxLhygXJhKqxufTpKJN2q\nOPdTklquw/adwRSfV7qpEY9C1w0vXl9NaKEbhRhivW3Wcd8VRWO6hjWA9oiReQnO\nDuL5n964VCbsRbn/4NwwsQKYIjGvP5aOdX+9yL6SNAbUOL6UCo81xs0zFEr0RwZ0\nZ1syNVMVNuAzQ0va2SR+H3dCpbgvRyIYLvyooM+f8cPM+rtgFGwAV2paYbXXUAV1\nQCa7oDXkvFYGc4L2BH97+TVx80/RHgrkWoh4neFKg+1qQhDrlfSGcrkNMvmCQr4Z\nG1qATYNEEpQKyL1YhZaF1V6lHOu/VvmUU+hi0PZ0BOqm0m9j40h97PDfkOWJOsBp\nj81++wIh5UWVPjOgzKW1K2r0uyL0YVQOa0eHSM+bgh8JgFOxiz52c1Qg2KXB0fMT\n/BuMf8KgFA+xZloFn2lZzAJZe1DuvdocpC0dnzsJvxUzba1jnihsoPfJWgVy3YCh\nElH1147yPdu++SF5wrhMqBRZFcEw3iK39db5ZsFnttVmJUPXSekG+FarEbW18/4j\nAq6SfMgz6vjL3NKuij+7FrdMR83fo21NaEbf4DS8zRNny6Miad9ZkpepOvglrLDk\naMOySxzSiW4ogm4PkwE=\n-----END CERTIFICATE-----\n";

	final private static String BANKID_ROOT_CERTIFICATE_PROD =
			"-----BEGIN CERTIFICATE-----\nMIIDszCCApugAwIBAgIEPPtPMjANBgkqhkiG9w0BAQUFADBcMQswCQYDVQQGEwJO\nTzEjMCEGA1UEChMaRk5IIG9nIFNwYXJlYmFua2ZvcmVuaW5nZW4xDzANBgNVBAsT\nBkJhbmtJRDEXMBUGA1UEAxMOQmFua0lEIFJvb3QgQ0EwHhcNMDIwNjAzMTExMzU1\nWhcNMjgwNTI3MTExMzU1WjBcMQswCQYDVQQGEwJOTzEjMCEGA1UEChMaRk5IIG9n\nIFNwYXJlYmFua2ZvcmVuaW5nZW4xDzANBgNVBAsTBkJhbmtJRDEXMBUGA1UEAxMO\nQmFua0lEIFJvb3QgQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDL\nxQpQGPCL28OPuPpLXkWuwk4AdrzGOuc2nHy1zkw43JNJp8xI7R7HTErbbvIPVJ8w\nWM9OV3v6nyJaNtEiLzOinj+oIwvNhx77wlU+99o/kcUyRmgRcEAR33LYVVG31nfN\nT3BZk8LaaClgEj+lBsfesGi+zdg+V0z9BtMgUM3u2Fow9Ed7RDmknbFhJAcJe9+2\nv1V1uIZYzVoYTG4f7biYjGHabK0KFR0jqTB6FUOZ3043bmpUIJQt3WhilaYUSeml\nBU8LorQgjmQb3N4udEPeo/LeTk7AUM77vJkcKHU+Sqc9+36eI2+HRz1eG7Khfiq5\nxrb1qyc100HOyc4KGKZ3AgMBAAGjfTB7MBIGA1UdEwEB/wQIMAYBAf8CAQEwFQYD\nVR0gBA4wDDAKBghghEIBEAEEATAdBgNVHQ4EFgQUaSQqxYzfDPewQDHgiboair3v\nffswHwYDVR0jBBgwFoAUaSQqxYzfDPewQDHgiboair3vffswDgYDVR0PAQH/BAQD\nAgEGMA0GCSqGSIb3DQEBBQUAA4IBAQCigozPJX/BTayFp0SfFF3u0YoSTpUT9p+u\nl33iCbeldK3ba8BMtSgRLpdVhHaXIyoTyOwR43YuOyO7MHmBU+pEq7dRaEgj6Wn9\nYGjLLpFuVqU5tHcllYgJITLAMiDF5x9C2h2OXSebKTdWaw4H7O6SM7W0JyCNBmFQ\n29UbFr3P6ERYlj0p+Mh/WODgE+uSxwZxZ6+eMizRkrJGQgzhQAW+IB4jJ198SdDH\nr+npVmdSrL1v572KLKZaQjo1KiRmbltOMvXOw8uiq3ytULTNNaoSw+KIhh3gaWQU\n09yqg7tzqYRQ0Tm3ceQ5Es8f2FS/BdY07b3T3WQIExVuZtj93M0d\n-----END CERTIFICATE-----\n";

	final private static String BANKID_ROOT_CERTIFICATE_PROD_4096 =
			"-----BEGIN CERTIFICATE-----\nMIIFsDCCA5igAwIBAgIBZDANBgkqhkiG9w0BAQsFADBcMQswCQYDVQQGEwJOTzEj\nMCEGA1UECgwaRk5IIG9nIFNwYXJlYmFua2ZvcmVuaW5nZW4xDzANBgNVBAsMBkJh\nbmtJRDEXMBUGA1UEAwwOQmFua0lEIFJvb3QgQ0EwHhcNMDkwNDI4MTY0NTQ5WhcN\nMzUwNDI4MTY0NTQ5WjBcMQswCQYDVQQGEwJOTzEjMCEGA1UECgwaRk5IIG9nIFNw\nYXJlYmFua2ZvcmVuaW5nZW4xDzANBgNVBAsMBkJhbmtJRDEXMBUGA1UEAwwOQmFu\na0lEIFJvb3QgQ0EwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCHrO2o\nOJgH1XL6AF5BSTUwgZcMLaqsRzhWqWAFXgQZJliauDaGER4COVpEpk11mQBlk6AU\nEbTyeCJ9yl+Qfhw8zTv00/ZN6420y+e0Id3yX+kROIXj0f7+PQaOAv1d7GEYAPe3\nUaSk/unwyz2XWnPSHl4PUoxa3nqrJlhhhcVX5hJMxM9b8D3RsVhbY/XGPXe/wM2A\nbM3DRZjEkY/Bj1uAsphIzy8GroqDnsJ2OfhpiOvPSgR7Rv4ULf8YdzqRvn+j3awi\nfDVru1oMq5sVT2pO2iG9+vcuAEt6I6rdcGVNRSQc72o+Sj1MtnNI44CFSGVoluyu\nCvlNorHY4I0UuW+lndGy5t/icMeG2K4Wx5qfTLCIBqNMe3zQwtGuXa2hlRjFCuR/\nUwOQV9a6NPKV7tnYXAV28FDqCLrfFzsHIdNtvoIUPYNQCUOukMEZlhO7B84vycI3\nDWBeiz7Ri/+R3fj4iD7/ySPqHqhAyyL4QfBc/OiP/lGWMBUPx7FK52k1PID3yhb7\nZZAKLcnKn2Ok755fCMw3/SAlBAJwfuii8nwCOazYpJeIEuWVyZVttZpfDnw5IgoL\nDOGkopJfRAWaUdtlsuysGAOl/rZn02DnIcsIBwbC/Z+zpRr/c+Wa0h7PF1oTFpJ2\nuqDNv4zHXmGLcf6RTBJAmxMG/hH2n0cm0CJEvQIDAQABo30wezASBgNVHRMBAf8E\nCDAGAQH/AgEBMBUGA1UdIAQOMAwwCgYIYIRCARABBAEwDgYDVR0PAQH/BAQDAgEG\nMB8GA1UdIwQYMBaAFKBudPUx8LAUfeJ/P6bEfG/ZhGlcMB0GA1UdDgQWBBSgbnT1\nMfCwFH3ifz+mxHxv2YRpXDANBgkqhkiG9w0BAQsFAAOCAgEAZWrD+ZSuHskrIFCV\nT30RJwl73L38VF5RB++h4fBbujCswtEUM51VEK16/8tjZgp6dKpOp2MqIDGg2W87\nfBOI/7xR39RE+v92K5i6PRXhmnz97iPQUGqF6POyhDyuSIimrJnjw1WMd7LI1+FT\n3e/wdHV/WDTM5g0DV07McMGt29Ls4q/BDZtaXVUVI+SnpWtbBMHvCOt0JWjIcm4T\n6UG1WB9jeTYq5k4ikrwNUIbEwP2mtmPE30qYL/6DNFNMDLVziJhX5gjn+nMHwPBl\nbiYbgMp47X5A79mfPLoQB0dZ82qAM8QqorVn88Y7IINOjR1Qvd0IWIiswEj2aVWf\nVSRZ20Zu/QTew4+sr1uIRqt2hs0+HIYr8ozNDbYh4Y/bu6BV6XYg1MTtto8lANPc\nmM9IXaDaDSZ79WPKxm4ltJC6bSYYRqbg8arVSQR4XwSt2bWyKJuiLg6i6wj4Msin\nl+toLDBezQWH9UcG3fB/rut5YTy10n03+m4l7nT/jDeLIZzRPdjnklUX/741FWK9\n27cra/wwZdgxRKA6oxHh2SpplgAtkeVZVe9bxKak1UGokOoPSOtaRzAf0UIpDQoh\nEuqk6ZRC2kMBrucGigaxJwLtbmlJeh9VG6eI/Ekzkhg/wu2+SNmdRF1dGZf1GA+x\nSEZSLzDXpRxX/9RbZ5VsPM3QF00=\n-----END CERTIFICATE-----\n";

	/**
	 * Array order is the parsing order and the search order. In both lookup methods the first root
	 * whose subject matches and whose key verifies the input wins. For example, a certificate
	 * whose issuer equals the subject of entries 6 and 7 is checked against entry 6 first, and
	 * entry 7 is tried only if that verification throws.
	 */
	final private static String[] BANKID_ROOT_CERTIFICATES =
			new String[] { BANKID_ROOT_CERTIFICATE_DEVLAB_4096, // 0
					BANKID_ROOT_CERTIFICATE_DEVLAB, // 1
					BANKID_ROOT_CERTIFICATE_TESTLAB_4096, // 2
					BANKID_ROOT_CERTIFICATE_TESTLAB, // 3
					BANKID_ROOT_CERTIFICATE_PREPROD_4096, // 4
					BANKID_ROOT_CERTIFICATE_PREPROD, // 5
					BANKID_ROOT_CERTIFICATE_PROD_4096, // 6
					BANKID_ROOT_CERTIFICATE_PROD // 7
			};

	/**
	 * Parse the built-in PEM encoded BankID Root certificates into an array
	 * of X509Certificate. The PEM text is read as ISO-8859-1.
	 * 
	 * @return The array of BankID Root certificates.
	 * @throws CertificateException
	 */
	public static X509Certificate[] getBankIDRootCertificates() throws CertificateException, NoSuchProviderException,
			UnsupportedEncodingException {

		// Sized from the constants array, so adding a constant to the array is enough for it to be
		// parsed and searched.
		X509Certificate[] rootCerts = new X509Certificate[BANKID_ROOT_CERTIFICATES.length];

		// Each constant is parsed separately. Nothing is cached, so each call returns a new array
		// of newly built certificate objects.
		for (int i = 0; i < BANKID_ROOT_CERTIFICATES.length; i++) {

			// Looked up by provider name, so a NoSuchProviderException propagates to the caller if
			// no provider of that name is installed.
			CertificateFactory cf =
					CertificateFactory.getInstance("X.509", SecurityProvider.getSecurityProviderName());

			ByteArrayInputStream bais = null;

			try {
				// ISO-8859-1 maps each char to one byte, and the PEM text uses only ASCII
				// characters, so the bytes match the text exactly. Java requires this charset on
				// every platform.
				bais = new ByteArrayInputStream(BANKID_ROOT_CERTIFICATES[i].getBytes("ISO-8859-1"));

				// generateCertificate reads one certificate from the stream and accepts the Base64
				// form between the BEGIN and END markers. A malformed constant surfaces here as a
				// CertificateException, and the whole method fails with it. The cast holds because
				// the factory was requested for X.509.
				X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(bais);

				// Slot i matches constant i, so the array order of BANKID_ROOT_CERTIFICATES
				// carries over to the returned certificates.
				rootCerts[i] = x509Certificate;

			} catch (UnsupportedEncodingException e) {
				// The exception is logged and then rethrown, so the caller gets no partly filled
				// array.
				LogHelper.error("Unable to extract BankID Root Certificates - encoding not supported: [ISO-8859-1]");
				throw e;
			} finally {
				// The stream is closed on every path. Closing a ByteArrayInputStream releases
				// nothing, which is why an IOException from close is ignored.
				try {
					bais.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		// Either every slot has been filled or one of the checked exceptions above has already
		// ended the method.
		return rootCerts;
	}

	/**
	 * Try to find the BankID Root Certificate signing the supplied Level1 CA
	 * Certificate. Return null if no certificate verified and matched the
	 * supplied level1CA.
	 * 
	 * @param level1CA
	 *            The level 1 CA certificate to find the root certificate for.
	 * @return The BankID Root Certificate.
	 * @throws NoSuchProviderException
	 */
	public static X509Certificate getBankIDRootCertificate(X509Certificate level1CA) throws CertificateException,
			IOException, NoSuchProviderException {
		// This holds the issuer name of level1CA, the name of whoever signed it. It is compared
		// with each root's subject name, because a signing root's subject equals the issuer of the
		// certificate it signed. X500Principal.equals compares canonical forms, so differences in
		// case or spacing between otherwise equal names do not block a match.
		X500Principal subjectDN = level1CA.getIssuerX500Principal();

		// This parses all roots anew for this single lookup, so a parse or provider failure
		// propagates from here before any matching is done.
		X509Certificate[] rootCertificates = getBankIDRootCertificates();

		for (int i = 0; i < rootCertificates.length; i++) {
			// The name check is cheap and comes first, so the costly signature check runs only for
			// roots that could have issued the certificate.
			if (subjectDN.equals(rootCertificates[i].getSubjectX500Principal())) {
				try {
					// verify throws if the signature does not check out with this root's key. That
					// exception is swallowed below, so the loop moves on to the next root with the
					// same subject, such as the other member of a pair.
					level1CA.verify(rootCertificates[i].getPublicKey());

					// if we get here, the certificate was verified.
					return rootCertificates[i];
				} catch (Exception e) {
					// ignore
				}
			}
		}

		// Null is returned in two cases: no root's subject matched the issuer, or every matching
		// root failed to verify the signature. Callers must handle null rather than expect an
		// exception.
		return null;
	}

	/**
	 * Collect the BankID trust anchors for the supplied Level1 CA
	 * Certificate. Returns a set holding the verified root only, or an empty
	 * set if no root certificate verified and matched the supplied
	 * certificate.
	 * 
	 * @param level1OrRoot
	 *            The level 1 CA certificate to find the root certificate for.
	 *            If null - all BankID Thrust Anchor can be added.
	 * @return The set of BankID trust anchors.
	 * @throws NoSuchProviderException
	 */
	public static Set getBankIDThrustAnchors(X509Certificate level1OrRoot) throws CertificateException,
			NoSuchProviderException, UnsupportedEncodingException {
		// Like getBankIDRootCertificate, this parses every constant on each call, and it throws on
		// the same failures.
		X509Certificate[] rootCertificates = getBankIDRootCertificates();

		// The set is raw and holds TrustAnchor objects. It is either filled with every root, left
		// with one verified root, or returned empty.
		Set trustAnchors = new HashSet();

		for (int i = 0; i < rootCertificates.length; i++) {
			// With a null argument, no name or signature checks take place. The loop builds one
			// anchor for each of the parsed roots and never returns early.
			if (null == level1OrRoot) {
				// if null - add all BankID Thrust Anchors.
				TrustAnchor ta = new TrustAnchor(rootCertificates[i], null);
				// The null second argument to the TrustAnchor constructor means the anchor carries
				// no name constraints.
				trustAnchors.add(ta);
			} else if (level1OrRoot.getIssuerX500Principal().equals(rootCertificates[i].getSubjectX500Principal())) {

				// A certificate whose issuer equals one root's subject is checked against that
				// root's key here, whether it is a CA issued by that root or a certificate issued
				// by itself under the same name.
				try {
					// Any failure thrown by verify, such as a wrong key or a bad signature, is
					// swallowed below. Matching then continues with the remaining roots instead of
					// ending the search.
					level1OrRoot.verify(rootCertificates[i].getPublicKey());

					// if we get here, the certificate was verified.
					TrustAnchor ta = new TrustAnchor(rootCertificates[i], null);
					trustAnchors.add(ta);

					// The method returns at the first verified root, so the set never holds more
					// than one anchor for a non-null argument, even if a later root would also
					// verify.
					return trustAnchors;
				} catch (Exception e) {
					// ignore
				}
			}
		}

		// This is reached with every anchor in the set when the argument was null, and with an
		// empty set when no root matched and verified. Unlike getBankIDRootCertificate, this
		// method never returns null.
		return trustAnchors;
	}
}
