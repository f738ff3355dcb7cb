// Stand-in for the EDM client library (see README.md, "Stand-ins"): a query function call on a
// model. The stand-in server does not interpret EXPRESS: it journals the call and answers one row
// holding the arguments under the formal parameter names, and the value INTEGER 0.
package edm.edom3;

import edm.edom3.exception.EdmiException;
import edm.edom3.implementation.CEDMLogDescription;
import edm.edom3.implementation.CEDMWorker;

import java.util.ArrayList;
import java.util.List;

public class EDMQuery extends CEDMWorker {

	private final EDMRemoteContext context;
	private final EDMModel model;
	private final EDMQueryResult result;
	private final CEDMLogDescription logDescription = new CEDMLogDescription();
	private String querySchemaName;
	private String queryFunctionName;
	private EDMSelect[] parameters = new EDMSelect[0];
	private EDMFileMapping[] fileMappings = new EDMFileMapping[0];
	private long options = 0L;
	private long resultType = 0L;

	EDMQuery(EDMRemoteContext context, EDMModel model, EDMQueryResult result) throws EdmiException {
		super(context);
		this.context = context;
		this.model = model;
		this.result = result;
	}

	public String getQuerySchemaName() { return querySchemaName; }
	public void setQuerySchemaName(String querySchemaName) { this.querySchemaName = querySchemaName; }

	public String getQueryFunctionName() { return queryFunctionName; }
	public void setQueryFunctionName(String queryFunctionName) { this.queryFunctionName = queryFunctionName; }

	public long getOptions() { return options; }
	public void setOptions(long options) { this.options = options; }

	/** The stand-in answers the same result whatever the type. */
	public void setResultType(long resultType) { this.resultType = resultType; }

	public void setParameters(EDMSelect[] parameters) { this.parameters = parameters; }

	public void setFileMappings(EDMFileMapping[] fileMappings) { this.fileMappings = fileMappings; }

	public EDMLogDescription getLogDescription() { return logDescription; }

	public EDMFormalParameter[] getFormalParameters() throws EdmiException {
		String[] pairs = context.call("parameters", model.repository, model.name, querySchemaName, queryFunctionName);
		EDMFormalParameter[] formal = new EDMFormalParameter[pairs.length / 2];
		for (int i = 0; i < formal.length; i++) {
			formal[i] = new EDMFormalParameter(pairs[2 * i], pairs[2 * i + 1]);
		}
		return formal;
	}

	public void execute() throws EdmiException {
		List<String> args = new ArrayList<String>();
		args.add(model.repository);
		args.add(model.name);
		args.add(querySchemaName);
		args.add(queryFunctionName);
		args.add(String.valueOf(logDescription.getOptions()));
		args.add(logDescription.getLogFileName());
		args.add(String.valueOf(logDescription.getMaxLogFileSize()));
		args.add(String.valueOf(fileMappings.length));
		for (EDMFileMapping mapping : fileMappings) {
			args.add(mapping.output ? "out" : "in");
			args.add(mapping.file.getPath());
		}
		for (EDMSelect parameter : parameters) {
			args.add(String.valueOf(parameter.getSdaiType()));
			args.add(parameter.toString());
		}
		String[] answer = context.call("execute", args.toArray(new String[0]));
		result.value = EDMSelect.of(answer[0], answer[1]);
		EDMRow row = new EDMRow();
		for (int i = 2; i + 2 < answer.length; i += 3) {
			row.attributes.put(answer[i], EDMSelect.of(answer[i + 1], answer[i + 2]));
		}
		result.rows.clear();
		result.rows.add(row);
	}
}
