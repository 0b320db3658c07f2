/*
 * Carries the "android.selectRow" command: a query, a row index and an optional group index. Only
 * "query" is a required parameter, so decoding falls back to row 0 when "row" is absent and leaves
 * group null when "group" is absent. Encoding writes "group" only when it is set, so a plain list
 * round-trips without that key. performOperation passes the evaluated view, the row and the group
 * to the select automation and reports success.
 */
package com.fenrato.testingextension.automation.descriptors;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.automation.SelectAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.QueryDescriptor;

/**
 * Selects a row of a list or spinner, or a child (row) of a group of an expandable list.
 */
@HandlesCommand(value = "android.selectRow", requiredParams = "query")
public class SelectRowDescriptor extends QueryDescriptor {
    private static final String kROW = "row";
    private static final String kGROUP = "group";

    private int row;
    /**
     * Boxed so that null can stand for no group; it is written and read back only when present.
     */
    private Integer group; // null for a plain list

    public SelectRowDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    protected void performOperation(Query query, Callback callback) {
        SelectAutomation automation = mDependencyProvider.getSingleton(SelectAutomation.class);
        automation.selectRow(query.evaluateQuery(), row, group);
        callback.reportResult(Result.SuccessfulResult());
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        row = jsonCoder.decodeIntForKey(kROW, 0);
        // hasKey is checked first, so a missing key yields null rather than a decoded number; for
        // example, {"row": 3} gives row 3 and group null.
        group = jsonCoder.hasKey(kGROUP) ? Integer.valueOf(jsonCoder.decodeIntForKey(kGROUP)) : null;
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        jsonCoder.encode(kROW, row);
        if (group != null) {
            jsonCoder.encode(kGROUP, group);
        }
    }
}
