/*
 * Completion callback for async agent operations, reporting cancel, success or failure.
 */
package com.pelvaro.mdx.agent.interfaces;

public interface IMDXAgentCallback
{
    void onCancel();
    void onSuccess(MDXAgentResult result);
    void onFailure(MDXAgentResult result);
}
