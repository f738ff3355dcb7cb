// Stand-in for the EDM client library (see README.md, "Stand-ins"): a typed value. Type codes:
// 0 integer, 1 real, 4 string, 21 no value.
package edm.edom3;

public class EDMSelect {

	private long sdaiType = 21L;
	private String value = "";

	static EDMSelect of(String sdaiType, String value) {
		EDMSelect select = new EDMSelect();
		select.sdaiType = Long.parseLong(sdaiType);
		select.value = value;
		return select;
	}

	public long getSdaiType() { return sdaiType; }

	public EDMSelect setString(String value) { return set(4L, value); }
	public EDMSelect setLong(Long value) { return set(0L, String.valueOf(value)); }
	public EDMSelect setInteger(int value) { return set(0L, String.valueOf(value)); }
	public EDMSelect setReal(double value) { return set(1L, String.valueOf(value)); }

	private EDMSelect set(long sdaiType, String value) {
		this.sdaiType = sdaiType;
		this.value = value;
		return this;
	}

	public String stringVal() { return value; }
	public long longVal() { return Long.parseLong(value); }
	public int intVal() { return Integer.parseInt(value); }
	public double realVal() { return Double.parseDouble(value); }

	public String toString() { return value; }
}
