// Stand-in for the EDM client library (see README.md, "Stand-ins"): what a query's log holds
// (implemented by edm.edom3.implementation.CEDMLogDescription).
package edm.edom3;

public interface EDMLogDescription {
}
