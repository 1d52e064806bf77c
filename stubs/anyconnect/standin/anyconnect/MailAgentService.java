/*
 * Stand-in for the outside mail app's MDM agent service (com.garravel.android.aidl.MDMAgentService in
 * the mail app's package), written from what CommandBase, CommandRegister and TdiService ask of it.
 * It takes registrations and command XML, records them, and answers each with response code 0; a
 * getpolicies command is answered with the policies document the agent holds (settable by a test).
 * Set failWith to a code other than 0 to have every call refused with it.
 */
package standin.anyconnect;

import com.garravel.android.aidl.IMDMAgentService;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MailAgentService extends IMDMAgentService.Stub {

    public static final String GET_POLICIES_ANSWER_START = "<?xml version='1.0' encoding='utf-8'?><GetPolicies>";

    /** The registrations received, in order. */
    public final List<RegisterRequest> registrations = Collections.synchronizedList(new ArrayList<RegisterRequest>());
    /** The command XML received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** The policies the agent reports to a getpolicies command (inner XML of GetPolicies). */
    public String policies = "";
    /** 0 to answer every call, or the code to refuse it with. */
    public int failWith = 0;

    @Override
    public ServiceResponse doRegister(RegisterRequest request) {
        registrations.add(request);
        return failWith != 0 ? new ServiceResponse(failWith, "refused") : new ServiceResponse(0, "Registered " + request.clientName);
    }

    @Override
    public ServiceResponse doCommand(String xml) {
        commands.add(xml);
        if (failWith != 0) {
            return new ServiceResponse(failWith, "refused");
        }
        if (xml != null && xml.contains("type='getpolicies'")) {
            return new ServiceResponse(0, GET_POLICIES_ANSWER_START + policies + "</GetPolicies>");
        }
        return new ServiceResponse(0, "OK");
    }
}
