/*
 * Callback interface that receives each question, or each answer to one, as a QuestionEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.QuestionEntity;

public interface HtDispatchQuestionListener {
    void receiveQuestion(QuestionEntity entity);
}
