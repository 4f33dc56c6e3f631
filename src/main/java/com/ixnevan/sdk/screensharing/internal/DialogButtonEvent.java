package com.ixnevan.sdk.screensharing.internal;

/**
 * A button of one dialog: the name of the public ResultCallback field that answers it, the dialog
 * id and the button. Two events are equal when dialog id and button match; the field name is left
 * out, so a press built with an empty name finds the registered callback.
 */
public class DialogButtonEvent
{
  public enum ButtonType
  {
    Positive, Neutral, Negative
  }

  private final String fieldName;
  private final int dialogId;
  private final ButtonType buttonType;

  public DialogButtonEvent(String fieldName, int dialogId, ButtonType buttonType)
  {
    this.fieldName = fieldName;
    this.dialogId = dialogId;
    this.buttonType = buttonType;
  }

  public String getFieldName()
  {
    return fieldName;
  }

  public int getDialogId()
  {
    return dialogId;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DialogButtonEvent))
      return false;
    DialogButtonEvent other = (DialogButtonEvent) obj;
    return other.dialogId == dialogId && other.buttonType == buttonType;
  }

  @Override
  public int hashCode()
  {
    return 31 * dialogId + (buttonType != null ? buttonType.hashCode() : 0);
  }
}
