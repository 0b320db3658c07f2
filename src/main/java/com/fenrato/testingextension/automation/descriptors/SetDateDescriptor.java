/*
 * Carries the "android.setDate" command: a query plus year, month and day, all four of them
 * required by the annotation. The three numbers are decoded and encoded under the same keys in the
 * same order. performOperation hands them unchanged to the date automation together with the
 * evaluated view, then reports success. Month follows the picker's numbering from 0, so the third
 * month is sent as 2, and no field is range-checked here.
 */
package com.fenrato.testingextension.automation.descriptors;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.automation.DateAutomation;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.automation.QueryDescriptor;

/**
 * Sets the date of a date picker; month counts from 0, as DatePicker does.
 */
@HandlesCommand(value = "android.setDate", requiredParams = {"query", "year", "month", "day"})
public class SetDateDescriptor extends QueryDescriptor {
    private static final String kYEAR = "year";
    private static final String kMONTH = "month";
    private static final String kDAY = "day";

    private int year;
    private int month;
    private int day;

    public SetDateDescriptor(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    // All three fields are set together; a month of 11 means the twelfth month.
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    protected void performOperation(Query query, Callback callback) {
        DateAutomation automation = mDependencyProvider.getSingleton(DateAutomation.class);
        automation.setDate(query.evaluateQuery(), year, month, day);
        callback.reportResult(Result.SuccessfulResult());
    }

    public void initWithJsonCoder(JSONCoder jsonCoder) {
        super.initWithJsonCoder(jsonCoder);
        // The one-argument decode is used for all three keys, as each of them is required by the
        // annotation.
        year = jsonCoder.decodeIntForKey(kYEAR);
        month = jsonCoder.decodeIntForKey(kMONTH);
        day = jsonCoder.decodeIntForKey(kDAY);
    }

    public void encodeWithJsonCoder(JSONCoder jsonCoder) {
        super.encodeWithJsonCoder(jsonCoder);
        jsonCoder.encode(kYEAR, year);
        jsonCoder.encode(kMONTH, month);
        jsonCoder.encode(kDAY, day);
    }
}
