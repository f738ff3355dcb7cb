/*
 * Runs one stored query of a model and exchanges its arguments and results as JSON. setQueryPath
 * takes a CQueryPath naming the repository, model, schema, function and options, and builds the
 * query and its result holder, which every later call shares. getFormalParametersAsJSON and
 * prepareJSONArgs2 describe the query's signature and fill a JSON argument object to match it.
 * executeJSONQuery2 turns those JSON values into typed parameters and file mappings and runs the
 * query. It then converts each result row into a JSON object and strips underscore attributes,
 * raising reported errors or returning a preformatted array in place of the rows.
 */
package tortevik.webapp.servlets;

import edm.edom3.EDMContext;
import edm.edom3.EDMFileMapping;
import edm.edom3.EDMFormalParameter;
import edm.edom3.EDMLogDescription;
import edm.edom3.EDMModel;
import edm.edom3.EDMQuery;
import edm.edom3.EDMQueryResult;
import edm.edom3.EDMRow;
import edm.edom3.EDMSelect;
import edm.edom3.exception.EdmiException;
import edm.edom3.implementation.CEDMWorker;

import tortevik.webapp.exception.E3GeneralException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class E3JSONQuery2 extends CEDMWorker {

    /**
     * Formal parameter names are lower-cased before being compared with these prefixes, but
     * argument keys in convertAndLoadQueryParameters are compared as given, so only lower-case
     * keys map to files.
     */
    public static String ARG_PREFIX_INPUT_FILE = "_file_input_";
    public static String ARG_PREFIX_OUTPUT_FILE = "_file_output_";

    /**
     * Null until setQueryPath runs, so setQueryPath must be called before any method that uses the
     * query.
     */
    private EDMQuery mQuery;
    private EDMModel mModel;    
    /**
     * Filled by mQuery.execute(); convertResultToJSONArray reads its rows afterwards.
     */
    private EDMQueryResult mQresult;
    
    public EDMLogDescription getLogDescription() { return mQuery.getLogDescription(); }
    public String getQuerySchemaName() {return mQuery.getQuerySchemaName();}
    public String getQueryFunctionName() {return mQuery.getQueryFunctionName();}
    
    public boolean hasInputFileArgument() {
        return mHasInputFileArgument;
    }

    public boolean hasOutputFileArgument() {
        return mHasOutputFileArgument;
    }

    /**
     * Set only by getFormalParametersAsJSON, so both flags stay false until that method runs and
     * then reflect the most recent call.
     */
    private boolean mHasInputFileArgument = false;
    private boolean mHasOutputFileArgument = false;

    public E3JSONQuery2(EDMContext ctx)
    throws EdmiException {
        super(ctx);
    }

    public void execute() throws EdmiException {
    }

    private CQueryPath mQueryPath;
    
    public CQueryPath getQueryPath() {
        return mQueryPath;
    }

    /**
     * Builds a new model, result holder and query on each call, so parameters and file mappings
     * set earlier are not carried over.
     */
    public void setQueryPath(CQueryPath queryPath)
    throws EdmiException {
        mQueryPath = queryPath;
        mModel = getContext().getDataFactory().getModel(getQueryPath().getRepositoryName(),getQueryPath().getModelName());
        mQresult = getContext().getDataFactory().getQueryResult();
        mQuery = getContext().getWorkerFactory().getQuery(mModel,mQresult);
        mQuery.setQuerySchemaName(getQueryPath().getQuerySchemaName());
        mQuery.setQueryFunctionName(getQueryPath().getQueryFunctionName());
        // ORs the path's option bits into the query's existing options instead of replacing them.
        mQuery.setOptions(mQuery.getOptions()|getQueryPath().getQueryOptions());
    }

    public JSONArray getFormalParametersAsJSON()
            throws EdmiException, E3GeneralException {
        // Reset first so a signature described earlier cannot leave a flag set.
        mHasInputFileArgument = false;
        mHasOutputFileArgument = false;

        JSONArray result = new JSONArray();
        EDMFormalParameter[] signature = mQuery.getFormalParameters();
        // A null signature gives a bound of -1, so the loop does not run and an empty array is
        // returned.
        for (int paramIndex=0; paramIndex < ((signature!=null) ? signature.length : -1); paramIndex++) {
            JSONObject arg = new JSONObject();
            String pname = signature[paramIndex].getName().toLowerCase();
            arg.put("name",pname);
            try {
                if (pname.startsWith(ARG_PREFIX_INPUT_FILE)) {
                    mHasInputFileArgument = true;
                    arg.put("type","input-file");
                } else if (pname.startsWith(ARG_PREFIX_OUTPUT_FILE)) {
                    mHasOutputFileArgument = true;
                    arg.put("type","output-file");
                } else {
                    // The type attribute is parsed as a number: code 0 maps to int, 1 to real and
                    // 4 to string. Any other code throws E3GeneralException, and a non-numeric
                    // attribute makes Long.parseLong throw NumberFormatException, which this catch
                    // does not handle.
                    int dtype = (int)Long.parseLong(signature[paramIndex].getTypeAttr());            
                    switch (dtype) {
                    case 1:
                    {
                        arg.put("type","real");
                        break;
                    }
                    case 0:
                    {
                        arg.put("type","int");
                        break;
                    }
                    case 4:
                    {
                        arg.put("type","string");
                        break;
                    }
                    default:
                        throw new E3GeneralException(E3BasicUtils.ERROR_CODE_PARAMS, null,
                                "Param "+ pname + " type is unhandeled:" + signature[paramIndex].getTypeAttr());
                    }
                }
                result.put(arg);
            } catch (JSONException jex) {
                throw new E3GeneralException(E3BasicUtils.ERROR_CODE_PARAMS, jex,
                        "JSON Param "+pname+" retrieval failed");
            }
        }
        return result;
    }

    /**
     * Makes sure the JSONObject has an attribute for every argument
     * mentioned in the query signature. 
     * Unused attributes are ignored.
     */
    public JSONObject prepareJSONArgs2(JSONObject queryArgs)
            throws EdmiException, E3GeneralException {        
        // Names from getFormalParametersAsJSON are lower-case, and calling it also refreshes the
        // file-argument flags.
        JSONArray formalArgs = getFormalParametersAsJSON();
        for (int argIndex=0; argIndex < formalArgs.length(); argIndex++ ) {
            JSONObject arg = (JSONObject)formalArgs.get(argIndex);
            String pname = arg.getString("name");
            // Each formal name becomes a key: an existing value is rewritten as its string form,
            // and an absent one gets optString's default. The later getInt and getDouble calls
            // parse numeric strings back into numbers.
            queryArgs.put(pname, queryArgs.optString(pname));
        }
        return queryArgs;
    }

    protected JSONArray executeJSONQuery2(JSONObject queryArgs)
            throws EdmiException, E3GeneralException {
        // Parameters and file mappings must be set on mQuery before execute, and the result is
        // read only after it.
        convertAndLoadQueryParameters(queryArgs);
        mQuery.setResultType(4194304L);
        mQuery.execute();
        // Error rows are checked after conversion, so an error the query reports is thrown even
        // when rows were produced.
        return cleanupAndCheckForError(convertResultToJSONArray());
    }

    private void convertAndLoadQueryParameters(JSONObject queryArgs)
    throws EdmiException, E3GeneralException {

        EDMContext ctx = getContext();
        EDMFormalParameter[] signature = mQuery.getFormalParameters();        
        HashMap<String,String> argMap = new HashMap<String,String>();
        // Maps each upper-cased key to its original spelling so formal parameters match regardless
        // of case. If two keys differ only in case, the one the key set yields last wins.
        for (String key : queryArgs.keySet()) {
            argMap.put(key.toUpperCase(),key);
        }        
        ArrayList<EDMSelect> arguments = new ArrayList<EDMSelect>();
        // Values are appended in signature order, which is the order handed to setParameters.
        for (int paramIndex=0; paramIndex < ((signature!=null) ? signature.length : -1); paramIndex++) {
            String fpnameUC = signature[paramIndex].getName().toUpperCase();
            String pname = argMap.get(fpnameUC);
            // Every formal parameter needs a matching key, compared without regard to case; keys
            // with no matching parameter are ignored here.
            if (pname==null)
                throw new E3GeneralException(E3BasicUtils.ERROR_CODE_PARAMS,null,
                            "Missing argument " + fpnameUC);
            try {
                // Uses the same codes as getFormalParametersAsJSON. File-prefixed parameters are
                // not treated specially here and also go through this switch.
                int dtype = (int)Long.parseLong(signature[paramIndex].getTypeAttr());
                switch (dtype) {
                case 1:
                {
                    arguments.add(ctx.getDataFactory().getSelect().setReal(queryArgs.getDouble(pname)));
                    break;
                }
                case 0:
                {
                    arguments.add(ctx.getDataFactory().getSelect().setInteger(queryArgs.getInt(pname)));
                    break;
                }
                case 4:
                {
                    arguments.add(ctx.getDataFactory().getSelect().setString(queryArgs.getString(pname)));
                    break;
                }
                default:
                    throw new E3GeneralException(E3BasicUtils.ERROR_CODE_PARAMS, null,
                            "Param "+ fpnameUC + " type is unhandeled:" + signature[paramIndex].getTypeAttr());
                }
            } catch (JSONException jex) {
                throw new E3GeneralException(E3BasicUtils.ERROR_CODE_PARAMS, jex,
                        "JSON Param "+pname+" retrieval failed");
            }
        }

        // When the signature is empty or null, setParameters is not called.
        if (arguments.size()>0) {
            EDMSelect[] args = new EDMSelect[0];
            args = arguments.toArray(args);
            mQuery.setParameters(args);
        }

        // Mappings come from every argument key that starts with a file prefix, whether or not the
        // signature names it. The key's string value serves as both the File path and the
        // mapping's name.
        Collection<EDMFileMapping> mappings = new ArrayList<EDMFileMapping>();
        Set<String> keys = queryArgs.keySet();
        for (String key : keys) {
            if (key.startsWith(ARG_PREFIX_INPUT_FILE)) {
                String filename = queryArgs.getString(key);
                EDMFileMapping map = ctx.getDataFactory().getInputFileMapping(new File(filename), filename);
                mappings.add(map);
            } else if (key.startsWith(ARG_PREFIX_OUTPUT_FILE)) {
                String filename = queryArgs.getString(key);
                EDMFileMapping map = ctx.getDataFactory().getOutputFileMapping(new File(filename), filename);
                mappings.add(map);
            }
        }
        if (mappings.size()>0) {
            EDMFileMapping[] maps = new EDMFileMapping[0];
            maps = mappings.toArray(maps);
            mQuery.setFileMappings(maps);
        }
    }

    private JSONArray convertResultToJSONArray()
            throws EdmiException {

        JSONArray jresult = new JSONArray();
        int nRows = mQresult.noOfRows();
        // Produces one JSON object per row, in row order, with each attribute name lower-cased as
        // its key.
        for (int rowIndex=0; rowIndex<nRows; rowIndex++) {
            EDMRow myRow = mQresult.getRow(rowIndex);
            String[] names = myRow.getAllAttrNames();            
            JSONObject jrow = new JSONObject();
            for (String attrName : names) {
                EDMSelect select = myRow.getAttrBN(attrName);
                // store values using LC(attrName); numbers stay numeric, others become strings
                String key = attrName.toLowerCase();
                // Example: an integer attribute COUNT holding 3 becomes "count":3. A type-21 value
                // adds no key, so that row lacks the attribute altogether.
                switch ((int)select.getSdaiType()) {
                    case 1:
                        jrow.put(key,select.realVal());
                        break;
                    case 0:
                        jrow.put(key,select.intVal());
                        break;
                    case 21:
                        // file values are skipped
                        break;    
                    default:
                        jrow.put(attrName.toLowerCase(),myRow.getAttrBN(attrName).toString());
                    break;
                }
            }
            jresult.put(jrow);
        }
        return jresult;
    }

    /**
     * Removes every key beginning with an underscore from each row. Nonzero _error_code values are
     * gathered into one chained exception, and a single _jsonarray string may replace the whole
     * result.
     */
    private JSONArray cleanupAndCheckForError(JSONArray jresult)
            throws E3GeneralException {

        E3GeneralException exception = null;
        JSONArray preformattedResult = null;
        for (int rowIndex=0; rowIndex<jresult.length(); rowIndex++) {
            JSONObject row = jresult.getJSONObject(rowIndex);            
            // Keys are collected here and removed after the loop, so the key set is not changed
            // while it is being iterated.
            ArrayList<String> toDelete = new ArrayList<String>();
            for (String key : row.keySet()) {
                if (key.startsWith("_")) {
                    // optLong yields 0 for a missing or non-numeric code, so such a row counts as
                    // no error. A nonzero code needs _error_text in the same row, or getString
                    // throws JSONException.
                    if (key.equals("_error_code")) {
                        long errcode = row.optLong(key);
                        if (errcode!=0) {
                            String errtext = row.getString("_error_text");
                            // Each new error wraps the previous one as its cause, so codes 5 then
                            // 7 give a thrown exception with code 7 whose cause has code 5.
                            if (exception==null)
                                exception = new E3GeneralException((int)errcode, null, errtext);
                            else exception = new E3GeneralException((int)errcode, exception, errtext);
                        }
                    } else if (key.equals("_jsonarray")) {
                        // A second _jsonarray row aborts at once with code -1, and any errors
                        // gathered so far are not included.
                        if (preformattedResult!=null)
                            throw new E3GeneralException(-1,null,
                                    "Malformed return from query: multiple rows with '_jsonarray' attribute");
                        try {
                            preformattedResult = new JSONArray(row.getString(key));
                        } catch (JSONException ex) {                                    
                            exception = new E3GeneralException(-1, exception,
                                "Malformed JSON string from query in '_jsonarray' attribute");
                        }
                    }                            
                    toDelete.add(key);
                }
            }
            for (String key : toDelete) row.remove(key);
        }        
        // Reported errors take precedence over a preformatted array.
        if (exception!=null)
            throw exception;

        // The parsed array replaces all converted rows, including any that were just cleaned.
        if (preformattedResult!=null)
            jresult=preformattedResult; // overrule actual return
        return jresult;
    }
    
}
