package com.talnolio.jrebel.ide.common.guide.model;

/**
 * One step of the setup guide as its panel shows it.
 */
public class GuideModelStep {

  private final GuideModel model;
  private final GuideModel.Step step;

  GuideModelStep(GuideModel model, GuideModel.Step step) {
    this.model = model;
    this.step = step;
  }

  public GuideModel.Step getStep() {
    return step;
  }

  public GuideModel.StepState getState() {
    // Computed from the model on each call, so it follows every change.
    return model.getStepState(step);
  }

  public String getUiName() {
    return step.getUiName();
  }

  /** The user marked the step as complete. */
  public void markCompleted() {
    model.markDone(step);
  }

  /** The user clicked the step's header: it opens, or closes when it was open. */
  public void clickedOn() {
    model.toggleOpened(step);
  }

  public String getErrorText() {
    return model.getErrorText(step);
  }

  /** Activation is done by activating, not by marking it; every other step can be marked complete. */
  public boolean isCanMarkAsComplete() {
    // Only ACTIVATE hides the option; markCompleted itself does not check this.
    return step != GuideModel.Step.ACTIVATE;
  }
}
