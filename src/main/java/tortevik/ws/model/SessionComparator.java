/*
 * Orders sessions by ascending login number, taking the difference of the two numbers as the
 * comparison result.
 */
package tortevik.ws.model;

import java.util.Comparator;

public class SessionComparator implements Comparator<TORTEVIKSession> {

		public SessionComparator() {
		}

		@Override
		public int compare(TORTEVIKSession a, TORTEVIKSession b) {
			 return a.loginNumber - b.loginNumber;
		}
	}
