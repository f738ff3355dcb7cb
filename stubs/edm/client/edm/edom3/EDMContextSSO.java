// Stand-in for the EDM client library (see README.md, "Stand-ins"): single sign-on login. There is no
// sign-on service behind the stand-in, so such a login carries no password and the server refuses it.
package edm.edom3;

import edm.edom3.exception.EdmiException;

public interface EDMContextSSO {

	void loginSSO(String user, String group) throws EdmiException;
}
