/*
 * Runs one dispensing step per call to process, driving a bill dispenser through CCCdmFW and a
 * coin dispenser through CCCoinOutFW according to the command string it receives. Amounts come
 * from transaction JSON kept in the data dictionary (the cash-in, cash-advance or e-check item)
 * and are split into whole dollars for bills and cents for coins. Before dispensing, the cash unit
 * counters are serialized into dictionary items; the counters commands later read them back, diff
 * them against fresh counters and write the per-cassette note counts into the transaction JSON, so
 * a dispense, status or snapshot command must come before its counters command. Limits and
 * bill-breaking rules are fetched once in the constructor from back-office answers that ASAILOFW
 * writes into shared dictionary items. Fields holding device status, cash unit info and
 * transaction type carry state between the methods of one call and across calls, and every journal
 * line passes through the ASAIDISPENSING_JOURNAL item.
 */
package com.velrivel.ASAIDispenserStep;

import com.asai.helpers.BOServerParameter;
import com.asai.helpers.BillBreakingRule;
import com.asai.helpers.CATransaction;
import com.asai.helpers.DispensingCounters;
import com.asai.helpers.ECheckTransaction;
import com.asai.helpers.Transaction;
import com.asai.helpers.Translator;
import com.asai.helpers.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrivel.ASAISensorsFW.ASAISensorsFW;
import com.velrivel.AsaiLOFW.ASAILOFW;
import com.velrivel.CCCdmFW.CCCDMCAPABILITIES_EX;
import com.velrivel.CCCdmFW.CCCDMCASHUNIT_EX;
import com.velrivel.CCCdmFW.CCCDMCUDATA;
import com.velrivel.CCCdmFW.CCCDMCUINFO;
import com.velrivel.CCCdmFW.CCCDMDENOMINATEDATA;
import com.velrivel.CCCdmFW.CCCDMPRESENTSTATUS;
import com.velrivel.CCCdmFW.CCCDMSTATUS;
import com.velrivel.CCCdmFW.CCCdmFW;
import com.velrivel.CCCoinOutFW.CCCoinOutFW;
import com.velrivel.CCCoinOutFW.COINOUTAMOUNT;
import com.velrivel.CCCoinOutFW.COINOUTCASHUNIT;
import com.velrivel.CCCoinOutFW.COINOUTSYSTEMSTATUS;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.CCJournalFW.CCJournalFW;
import com.velrivel.steploader.AbstractStep;
import com.velrivel.steploader.IStepEvent;
import com.velrivel.steploader.IStepFramework;
import com.velrivel.util.BOOL;
import com.velrivel.util.CCTrcErrEx;
import com.velrivel.util.LONG;
import com.velrivel.util.PCHAR;
import com.velrivel.util.PULONG;
import com.velrivel.util.ULONG;
import com.velrivel.util.USHORT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements IStepEvent so that it can pass itself to registerForEvents during a present and
 * receive device events in onFrmEvent; one instance serves every process call, so its fields keep
 * their values from one command to the next.
 */
public class ASAIDispenserStep extends AbstractStep<ASAIDispenserStep> implements IStepEvent<ASAIDispenserStep>
{

  /**
   * Most branches of process return one of these two codes, but several (retract, the before and
   * after snapshot commands, and the e-check, cash-advance and coin counters commands) return a
   * device code unchanged, which may be neither value.
   */
  public static final int RC_OK = 0;
  public static final int RC_NOK = 1;
  /**
   * Command names that process matches with equalsIgnoreCase; a string that matches none of the
   * dedicated branches reaches the generic cash-and-coin path at the end of process with the
   * parameter passed on unchanged.
   */
  public static final String DISPENSBYPOSCOMMAND = "DISPENSEBYPOS";
  public static final String DISPENSBYDENCOMMAND = "DISPENSEBYDEN";
  public static final String STATUSCOMMANDFORBB = "STATUSFORBB";
  public static final String STATUSCOMMANDFORTR = "STATUSFORTR";
  public static final String PRESENTCOMMAND = "PRESENT";
  public static final String RETRACTCOMMAND = "RETRACT";
  public static final String COINDISPCOUNTERSCOMMAND = "COINDISPCOUNTERS";
  public static final String CASHDISPCOUNTERSCOMMAND = "CASHDISPCOUNTERS";
  public static final String GETDISPCOUNTERSBEFOREDISPENSING = "GETDISPCOUNTERSBEFOREDISPENSING";
  public static final String GETDISPCOUNTERSAFTERDISPENSING = "GETDISPCOUNTERSAFTERDISPENSING";
  public static final String ECHECKDISPENSBYDENCOMMAND = "ECHECKDISPENSBYDENCOMMAND";
  public static final String ECHECKPRESENTCOMMAND = "ECHECKPRESENT";
  public static final String ECHECKREJECTCOMMAND = "ECHECKREJECT";
  public static final String ECHECKRETRACTCOMMAND = "ECHECKRETRACT";
  public static final String ECHECKDISPCOUNTERSCOMMAND = "ECHECKDISPCOUNTERS";
  public static final String STATUSCOMMANDFORECHECK = "STATUSFORECHECK";
  public static final String STATUSCOMMANDFORATM = "STATUSFORATM";
  public static final String CASHADVDISPENSEBYDENCOMMAND = "CASHADVDISPENSEBYDEN";
  public static final String CASHADVPRESENTCOMMAND = "CASHADVPRESENT";
  public static final String CASHADVDISPCOUNTERSCOMMAND = "CASHADVDISPCOUNTERS";  
  public static final String DENOMINATECOMMAND = "DENOMINATE";
  

  /**
   * Currency code handed to every Denominate and Dispense call, for bills and coins alike.
   */
  public static final String CURRENCY = "USD";
  /**
   * Fallback for MaxDispenseDenomination when the back-office lookup fails. EvaluateCassettes
   * requires the total note count to be strictly below the limit, so with 40 at most 39 notes
   * pass.
   */
  public static final long MAX_NOTESNUMBER = 40;

  /**
   * Tracing object taken from the framework; every method traces through it, which is why the
   * constructor assigns it before doing anything else.
   */
  private CCTrcErrEx trc = null;
  private IStepFramework stepFramework = null;
  /**
   * All exchange with other steps goes through this dictionary: transaction JSON and back-office
   * answers are read from it, snapshots, updated transactions and journal text are written to it.
   */
  private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();
  /**
   * Used only to switch on the bill or coin dispenser light right before a physical dispense.
   */
  private final ASAISensorsFW light = new ASAISensorsFW();
  /**
   * Set to true by onFrmEvent, inside a block synchronized on this instance, when event 21
   * arrives.
   */
  volatile boolean exit = false;
  private CCCdmFW fw = null;

  /**
   * Filled by PerformCommandToCashDispenser and by the STATUSFORATM branch. DispenseByPosition
   * reads both fields (for cassette lookup and device evaluation), so it depends on
   * PerformCommandToCashDispenser having refreshed them earlier in the same call.
   */
  CCCDMSTATUS devStatus = null;
  CCCDMCUINFO cassInfo = null;
  /**
   * Set by PerformCommandToCoinDispenser, and numberOfCashUnits also by
   * CoinDispenserCountersCommand; each holds the result of the last coin device read.
   */
  COINOUTCASHUNIT[] hopperInfo = null;
  USHORT numberOfCashUnits = null;

  /**
   * Stays null when the coin wrapper cannot be built; the generic path of process tests for null
   * before calling the coin device.
   */
  private CCCoinOutFW coinfw = null;

  /**
   * The back-office requests made through this object answer by writing dictionary items
   * (ASAILOFW_BOSERVERPARAMETERS, ASAILOFW_KIOSKPARAMETERS, ASAILOFW_BILLBREAKPATTERNS) that the
   * getters read immediately after each request.
   */
  private ASAILOFW liveOfficeFw = new ASAILOFW();
  private CCJournalFW journal = new CCJournalFW();

  /**
   * Dictionary keys written by this step: the journal text, the bill counter snapshot built from
   * CCCDMCUINFO, the snapshot built from the extended cash unit info, and the coin hopper
   * snapshot.
   */
  public static final String ASAIDISPENSING_PROP_JOURNAL = "ASAIDISPENSING_JOURNAL";
  public static final String ASAIDISPENSING_PROP_COUNTERS = "ASAIDISPENSING_COUNTERS";
  public static final String ASAIDISPENSING_PROP_COUNTERS2 = "ASAIDISPENSING_COUNTERS2";
  public static final String ASAIDISPENSING_PROP_COINDISPCOUNTERS = "ASAIDISPENSING_COINDISPCOUNTERS";

  /**
   * Message ids passed to journal.Write; WriteJournal(String) picks one from transactionType,
   * while other calls name one directly.
   */
  public static final int MSG400023 = 400023;
  public static final int MSG400025 = 400025;
  public static final int MSG402000 =402000;
  public static final int MSG402010 = 402010;
  public static final int MSG403000 =403000;
  public static final int MSG403001 = 403001;
  public static final int MSG401052 = 401052;
  public static final int MSG401008 = 401008;
  public static final int MSG403100 = 403100;
  public static final int MSG503000 = 503000;
  
  /**
   * Decides which message id WriteJournal(String) uses. The total readers set it to the
   * transaction's own type, "ECHECK" or "CA", and the ATM and snapshot branches set "ATM"; until
   * one of them runs it is empty and the default id applies.
   */
  private String transactionType = "";
  /**
   * Raw cash-in transaction JSON saved by GetTotalAndTrnTypeFromDataDict.
   * CreateBillDispensingResponse rebuilds its result from this copy instead of reading the
   * dictionary again, so it sees the transaction as it was when the total was read.
   */
  private String TRBBTransactionFromDict = "";
  /**
   * Read once in the constructor. When true, process zeroes the coin amount after the bill
   * dispense and COINDISPCOUNTERS skips the coin device. Stays false if the kiosk parameter cannot
   * be read.
   */
  private boolean CoinLess = false;
  /**
   * Loaded in the constructor; their getters fall back to 40, 5 and 5 when the back-office answer
   * cannot be used. EvaluateCassettes reads the first two and EvaluateHoppers the third.
   */
  int MaxDispenseDenomination;
  long LowCashThreshold;
  long LowCoinThreshold;
  
  /**
   * Rule sets per bill amount, sorted by GetBBRules. An entry is null when its lookup failed, and
   * DispenseByPosition then returns RC_NOK for that amount without touching the device.
   */
  BillBreakingRule[] BBRulesOf5;
  BillBreakingRule[] BBRulesOf10;
  BillBreakingRule[] BBRulesOf20;
  BillBreakingRule[] BBRulesOf50;
  BillBreakingRule[] BBRulesOf100;
  
  /**
   * Failure to build either device wrapper is only logged and leaves fw or coinfw null; the
   * dispensing branches of process test for null before calling them. Parameters are loaded
   * afterwards, each group in its own try so that a failure in the CoinLess read does not stop the
   * bill-breaking setup.
   */
  public ASAIDispenserStep(IStepFramework stepFramework) {
    super("ASAIDispenserStep");
    trc = stepFramework.getTrc();
    trc.traceEntry(251, ">>>ASAIDispenserStep");
    this.stepFramework = stepFramework;
    trc.traceEntry(250, "ASAIDispenserStep.CCCdmFW is being instantiaded");
    try {
      fw = new CCCdmFW();
    } catch (Exception ex) {
      trc.traceEntry(250, String.format("ASAIDispenserStep.CCCdmFW was not  instantiaded: {%s}", ex.getMessage()));
    }
    trc.traceEntry(250, "ASAIDispenserStep.CCCoinOutFW is being instantiaded");
    try {
      coinfw = new CCCoinOutFW();
    } catch (Exception ex) {
      WriteJournal(String.format("ASAIDispenserStep.CCCoinOutFW was not  instantiaded: {%s}", ex.getMessage()));
    }
    WriteJournal(String.format("ASAIDispenserStep Constructor TR Params"),MSG400025);
    try {
         // ReadCoinLessValue throws when the kiosk answer lacks the Result object or the Coinless
         // field; the catch below leaves CoinLess false, so coins are still dispensed.
         CoinLess = ReadCoinLessValue();
         WriteJournal(String.format("CoinLess %s", CoinLess),MSG402010);
    } catch(Exception e) {
      WriteJournal(String.format("ASAIDispenserStep Constructor TR Param Exception %s", e.getMessage()),MSG400025);
    }
    WriteJournal(String.format("ASAIDispenserStep Constructor BB Params"),MSG402010);
    // Each getter in this block catches its own errors and returns a default (GetBBRules returns
    // null), so this catch mainly sees journal failures; if it fires, the fields after the failing
    // line keep their Java defaults of 0 or null.
    try {
         MaxDispenseDenomination = GetMaxDispenseDenomination();
         WriteJournal(String.format("MaxDispenseDenomination %s", MaxDispenseDenomination),MSG402010);
         LowCashThreshold = GetLowCashThreshold();
         WriteJournal(String.format("LowCashThreshold %s", LowCashThreshold),MSG402010);
         LowCoinThreshold = GetLowCoinThreshold();
         WriteJournal(String.format("LowCoinThreshold %s", LowCoinThreshold),MSG402010);
         // Each call sends a request and then reads the shared patterns item, so the five lookups
         // must run strictly one after another, never interleaved.
         BBRulesOf5 = GetBBRules(5);
         BBRulesOf10 = GetBBRules(10);
         BBRulesOf20 = GetBBRules(20);
         BBRulesOf50 = GetBBRules(50);
         BBRulesOf100 = GetBBRules(100);
    } catch(Exception e) {
      WriteJournal(String.format("ASAIDispenserStep Constructor BB Params Exception %s", e.getMessage()),MSG402010);
    }
    WriteJournal(String.format("ASAIDispenserStep Constructor Finalization"),MSG402010);
    trc.traceExit(251, "<<<<ASAIDispenserStep");
  }
  /*
   * If you are registered for events you will
   * receive them here!
   */
  @Override
  public int onFrmEvent(String sender, int eventID, byte[] eventData) {
    // This step registers itself only inside PresentCommand(CCCDMCUINFO), around its Present call.
    // Every event is traced together with its payload; only event 21 changes any state, and the
    // method returns RC_OK for every id, including ids the switch does not list.
    trc.traceEntry(251, String.format("ASAIDispenserStep - OnFrmEvent: sender{%s}", sender));
    trc.traceEntry(251, String.format("ASAIDispenserStep - OnFrmEvent: eventId:{%d}", eventID));
    String eventInfo = "";
    if (eventData != null) {
      // The payload bytes are decoded with the platform default charset.
      eventInfo = new String(eventData);
      trc.traceEntry(250, String.format("ASAIDispenserStep - OnFrmEvent: eventData:{%s}", eventInfo));
    } else {
      trc.traceEntry(250, String.format("ASAIDispenserStep - OnFrmEvent: eventData:{%s}", "null"));
    }
    switch (eventID) {
      case 0:
        trc.traceEntry(250, "ASAIDispenserStep - OnFrmEvent: CCCdmFW.CCCDMFW_EVT_START_DISPENSE");
        break;
      case 4:
        trc.traceEntry(250, "ASAIDispenserStep - OnFrmEvent: CCCdmFW.CCCDMFW_EVT_CASHUNIT_INFO_CHANGED_6CASSETTES");
        break;
      case 9:
        trc.traceEntry(251, "ASAIDispenserStep - OnFrmEvent: CCCdmFW.CCCDMFW_EVT_END_DISPENSE_6CASSETTES");
        break;
      case 10:
        trc.traceEntry(251, "ASAIDispenserStep - OnFrmEvent: CCCdmFW.CCCDMFW_EVT_END_PRESENT");
        break;
      case 21:
        trc.traceEntry(251, "ASAIDispenserStep - OnFrmEvent: CCCdmFW.CCCDMFW_EVT_BILLSTAKEN");
        // The write is both synchronized and to a volatile field, so any other thread reading exit
        // sees the change without further locking.
        synchronized (this) {
          exit = true;
        }
        break;
      case 23:
        trc.traceEntry(250, "ASAIDispenserStep - OnFrmEvent: CCCdmFW.CCCDMFW_EVT_CASHUNIT_INFO_CHANGED");
        break;
      case 24:
        trc.traceEntry(251, "ASAIDispenserStep - OnFrmEvent: CCCdmFW.CCCDMFW_EVT_END_DISPENSE");
        break;
      case 26:
        trc.traceEntry(251, "ASAIDispenserStep - OnFrmEvent: CCCdmFW.CCCDMFW_EVT_START_PRESENT");
        break;
    }

    return RC_OK;
  }

  /**
   * Branches are tried in a fixed order. The e-check, cash-advance, denominate, status, present,
   * retract, reject, snapshot and counters commands for e-check and cash advance each read their
   * own transaction item and return early; only the remaining commands read the cash-in
   * transaction, which is the only source of a coin amount. The total readers also set
   * transactionType, so the journal message id for each branch depends on which reader ran last.
   */
  @Override
  public int process(String stepParameter) {
    trc.traceEntry(251, String.format("ASAIDispenserStep - process: StepParameter {%s}", stepParameter));
    // ret holds the final result; cashret and coinret start at RC_OK so that a device that is
    // never called does not make the combined result fail.
    short ret = RC_OK;
    short cashret = RC_OK;
    short coinret = RC_OK;

    // Clearing the cash-in and cash-advance items first leaves the e-check transaction as the only
    // one holding data. Only whole dollars are dispensed here; the cents of the total are dropped.
    // A zero amount or a null fw leaves cashret at RC_OK, so the command succeeds without touching
    // the device.
    if(stepParameter.equalsIgnoreCase(ECHECKDISPENSBYDENCOMMAND)) 
    {
         CleanTITOTransaction();
         CleanCATransaction();
         float totalToDispense = GetTotalAndTrnTypeFromECheckDataDict();
         int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
         if (cashToDispense > 0 && fw != null) {
        	 // DISPENSEBYDEN through PerformCommandToCashDispenser also stores the
        	 // before-snapshots that ECHECKDISPCOUNTERS diffs against later in the flow.
        	 cashret = PerformCommandToCashDispenser(DISPENSBYDENCOMMAND, cashToDispense);
        	 trc.traceEntry(250, String.format("ASAIDispenserStep - PerformCommandToCashDispenser: ECHECKDISPENSBYDENCOMMAND{%s}", cashret));
         }
         ret = (short) (cashret == RC_OK ? RC_OK : RC_NOK);
         WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
         return ret;
    }

    if(stepParameter.equalsIgnoreCase(CASHADVDISPENSEBYDENCOMMAND)) 
    {
         // Mirror of the e-check dispense for a cash advance: the cash-in and e-check items are
         // cleared and the total comes from ASAICASHADV_TRANSACTION; the final journal line uses
         // the cash-advance message id directly.
         CleanTITOTransaction();
         CleanECheckTransaction();
         float totalToDispense = GetTotalAndTrnTypeFromCADataDict();
         int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
         if (cashToDispense > 0 && fw != null) {
        	 cashret = PerformCommandToCashDispenser(DISPENSBYDENCOMMAND, cashToDispense);
        	 trc.traceEntry(250, String.format("ASAIDispenserStep - PerformCommandToCashDispenser: ECHECKDISPENSBYDENCOMMAND{%s}", cashret));
         }
         ret = (short) (cashret == RC_OK ? RC_OK : RC_NOK);
         WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret),MSG401008);
         return ret;
    }
       
    // Asks the device only for a breakdown of the cash-advance amount and journals the total note
    // count; nothing is dispensed and no Open is issued. Unlike the other branches, a zero amount
    // returns RC_NOK, because ret starts at RC_NOK and is replaced only when there is an amount.
    // Example: a total of 57.40 becomes 57 and is denominated with algorithm 3.
    if(stepParameter.equalsIgnoreCase(DENOMINATECOMMAND)) 
    {
      float totalToDispense = GetTotalAndTrnTypeFromCADataDict();
      int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
      WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Amount %s", stepParameter,cashToDispense));
      ret = RC_NOK;
      if (cashToDispense > 0) {
           PCHAR currency = new PCHAR(CURRENCY);
           LONG amount = new LONG(cashToDispense);
           CCCDMDENOMINATEDATA denominate = new CCCDMDENOMINATEDATA();
           // All twelve slots are zeroed first so that the sum below counts only what Denominate
           // wrote into them.
           for (int i=0; i < 12; i++)
               denominate.aulCassetteValue[i].set(0);
           USHORT algorithm  = new USHORT(3);
           // ret is the raw Denominate code; any non-zero value is folded into RC_NOK below.
           ret = fw.Denominate(currency, amount, denominate, algorithm);
           WriteJournal(String.format("Denominate Return %s", ret),MSG401008);
           long qty = 0;
           for (int i=0; i < 12; i++)
        	   qty = qty + denominate.aulCassetteValue[i].get();
           WriteJournal(String.format("Denominate Breakdown %s", qty),MSG401008);
           if (ret != RC_OK) {
             ret = RC_NOK;
           }
      }
      WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
      return ret;
    }

    
    // Sets transactionType to "ATM", so journal lines use the default message id. The returns of
    // GetStatus and GetCUInfo are overwritten, so only EvaluateDeviceConditionsForATM decides the
    // result. The status and cash unit data land in the shared devStatus and cassInfo fields,
    // replacing earlier values; no Open is issued in this branch.
    if(stepParameter.equalsIgnoreCase(STATUSCOMMANDFORATM)) {
      transactionType = "ATM";
      WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} ", stepParameter));
      /*
       *
       * Get CCCDMSTATUS :
       *
       */
      devStatus = new CCCDMSTATUS();
      ret = fw.GetStatus(devStatus, null);
      /*
       *
       * Get CCCDMCUINFO :
       *
       */
      cassInfo = new CCCDMCUINFO();
      ret = fw.GetCUInfo(cassInfo);
      LogDevStatus(devStatus);
      LogCashUnit(cassInfo);
      /*
       * Evaluate and log device status:
       *
       */
      ret = EvaluateDeviceConditionsForATM(devStatus, cassInfo);
      WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
      return ret;
    }

    // A dry run: STATUSFORTR reaches DispenseByDenomination with dispensePhysically false, so only
    // Denominate is called and nothing leaves the device. It still stores new before-snapshots,
    // replacing those of any earlier dispense.
    if(stepParameter.equalsIgnoreCase(STATUSCOMMANDFORECHECK))  {
         CleanTITOTransaction();
         CleanCATransaction();
         float totalToDispense = GetTotalAndTrnTypeFromECheckDataDict();
         int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
         if (cashToDispense > 0) {
           if (fw != null) {
             cashret = PerformCommandToCashDispenser(STATUSCOMMANDFORTR, cashToDispense);
             trc.traceEntry(250, String.format("ASAIDispenserStep - PerformCommandToCashDispenser: STATUSCOMMANDFORECHECK{%s}", cashret));
           }
         }
         ret = (short) (cashret == RC_OK ? RC_OK : RC_NOK);
         WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
         return ret;
    }

    // The present, retract, reject and counters branches for e-check and cash advance act only
    // when the stored total has at least one whole dollar; otherwise they return RC_OK without
    // opening the device.
    if(stepParameter.equalsIgnoreCase(ECHECKPRESENTCOMMAND)) {
      float totalToDispense = GetTotalAndTrnTypeFromECheckDataDict();
      int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
      if (cashToDispense > 0) {
         cashret = PresentCommand(cashToDispense);
         ret = (short) (cashret == RC_OK ? RC_OK : RC_NOK);
         WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
         return ret;
      } else {
        return RC_OK;
      }
    }
    if(stepParameter.equalsIgnoreCase(CASHADVPRESENTCOMMAND)) {
        float totalToDispense = GetTotalAndTrnTypeFromCADataDict();
        int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
        if (cashToDispense > 0) {
           cashret = PresentCommand(cashToDispense);
           ret = (short) (cashret == RC_OK ? RC_OK : RC_NOK);
           WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
           return ret;
        } else {
          return RC_OK;
        }
    }

    if(stepParameter.equalsIgnoreCase(ECHECKRETRACTCOMMAND)) {
      float totalToDispense = GetTotalAndTrnTypeFromECheckDataDict();
      int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
      if (cashToDispense > 0) {
          // Returns the raw Retract code rather than folding it into RC_OK or RC_NOK.
          return RetractCommand();
      } else {
        return RC_OK;
      }
    }

    if(stepParameter.equalsIgnoreCase(ECHECKREJECTCOMMAND)) {
      float totalToDispense = GetTotalAndTrnTypeFromECheckDataDict();
      int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
      if (cashToDispense > 0) {
         cashret = RejectCommand();
         ret = (short) (cashret == RC_OK ? RC_OK : RC_NOK);
         WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
         return ret;
      } else {
        return RC_OK;
      }
    }

    if(stepParameter.equalsIgnoreCase(ECHECKDISPCOUNTERSCOMMAND))  {
      float totalToDispense = GetTotalAndTrnTypeFromECheckDataDict();
      int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
      if (cashToDispense > 0) {
          return EcheckDispenserCountersCommand();
      } else {
        return RC_OK;
      }
    }
    
    if(stepParameter.equalsIgnoreCase(CASHADVDISPCOUNTERSCOMMAND))  {
        float totalToDispense = GetTotalAndTrnTypeFromCADataDict();
        int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
        if (cashToDispense > 0) {
            return CashAdvDispenserCountersCommand();
        } else {
          return RC_OK;
        }
      }
    
    // Takes the before-snapshot on its own, for flows that dispense through another path. The
    // local cassInfo shadows the field, so the shared cassInfo is not updated here. The result is
    // the GetCUInfo return code.
    if(stepParameter.equalsIgnoreCase(GETDISPCOUNTERSBEFOREDISPENSING))  {
        transactionType = "ATM";
        WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} ", stepParameter));
        /*
         *
         * Get CCCDMCUINFO :
         *
         */
        CCCDMCUINFO cassInfo = new  CCCDMCUINFO();
        // GetCUInfo runs here without a preceding Open on fw.
        ret = fw.GetCUInfo(cassInfo);
        LogCashUnit(cassInfo);
        CCCDMCASHUNIT_EX[] aCassInfoExt = CassetteExtendedInfo();
        LogCashUnitEx(aCassInfoExt);
        trc.traceEntry(251, String.format("ASAIDispenserStep - GETDISPCOUNTERSBEFOREDISPENSING: CCCdmFW.GetCUInfo: {%s}", ret));
        /*
         * Save counters in data dictionary
         * since it is not possible to save
         * objects in data dictionary,
         * I serialize the object to allow comparision in the next step:
         *
         */
        DispensingCounters disp = GetDispensingCounters(cassInfo);
        String json = disp.ToJSON();
        dataDictionary.SetDataItem(ASAIDISPENSING_PROP_COUNTERS, json);

        // Extended counters go into a second item; the after-dispensing branches diff both
        // snapshots and keep the larger count per slot. Both writes overwrite any snapshot left by
        // an earlier dispense.
        DispensingCounters extDisp = GetDispensingCounters(aCassInfoExt);
        json = extDisp.ToJSON();
        dataDictionary.SetDataItem(ASAIDISPENSING_PROP_COUNTERS2, json);

        WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
        return ret;
    }
    // Pairs with GETDISPCOUNTERSBEFOREDISPENSING: reads fresh counters, diffs them against both
    // stored snapshots, keeps the larger count per slot and writes the bills into the cash-advance
    // transaction. Any exception on the way is journaled and the GetCUInfo code is still returned,
    // so the result reflects only that read.
    if(stepParameter.equalsIgnoreCase(GETDISPCOUNTERSAFTERDISPENSING)) {
      try {
          transactionType = "ATM";
          WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s}", stepParameter));
          /*
           * Get CCCDMCUINFO in an object:
           */
          CCCDMCUINFO cassInfo = new CCCDMCUINFO();
          ret = fw.GetCUInfo(cassInfo);
          LogCashUnit(cassInfo);
          CCCDMCASHUNIT_EX[] aCassInfoExt = CassetteExtendedInfo();
          LogCashUnitEx(aCassInfoExt);
          DispensingCounters afterDispensing = GetDispensingCounters(cassInfo);
          DispensingCounters afterExtDispensing = GetDispensingCounters(aCassInfoExt);
          PCHAR json = new PCHAR(5000);
          dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COUNTERS), json, new ULONG(0));
          // An empty snapshot is only journaled; whatever the deserialization or comparison then
          // does with the empty text ends, if it throws, in the catch below.
          if (json.getString().equals("")) {
            WriteJournal(String.format("Counters before dispensing were not populated "));
          }
          DispensingCounters beforeDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);
          // The same 5000-character buffer is reused for the extended snapshot.
          dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COUNTERS2), json, new ULONG(0));
          if (json.getString().equals("")) {
              WriteJournal(String.format("Extended Counters before dispensing were not populated "));
          }
          DispensingCounters beforeExtDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);
          WriteJournal(String.format("Calculating Bills Denominate "));
          CCCDMDENOMINATEDATA denominate = CompareSnapshots(beforeDispensing, afterDispensing);
          LogDispensedValues(denominate);
          CCCDMDENOMINATEDATA denominate2 = CompareSnapshots(beforeExtDispensing, afterExtDispensing, true);
          WriteJournal(String.format("Choosing Denominate "));
          // ChooseDenominate keeps per slot the larger of the standard and extended counts, and
          // that choice is what gets recorded.
          denominate = ChooseDenominate(denominate, denominate2);
          LogDispensedValues(denominate);
          // The result always goes to ASAICASHADV_TRANSACTION, whatever transaction type is
          // currently set.
          CreateBillDispensingResponseOnCATransaction(cassInfo, denominate);
          WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
      } catch(Exception ex) {
          WriteJournal(String.format("Exception triggered from ASAIDispenserStep - process: StepParameter {%s} Return %s %s", stepParameter, ret,ex.getMessage()));
      }
     return ret;
   }
    // Everything below serves the cash-in transaction, which may hold both bills and coins.
    // Example: a total of 23.75 gives 23 dollars for the bill dispenser and 75 cents for the coin
    // dispenser.
    float totalToDispense = GetTotalAndTrnTypeFromDataDict();
    int cashToDispense = GetIntegerPartFromTotal(totalToDispense);
    int coinsToDispense = GetFractionalPartFromTotal(totalToDispense);

    WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} TotalToDispense {%s} CashTodispense {%s}", stepParameter, totalToDispense, cashToDispense));

    if(stepParameter.equalsIgnoreCase(PRESENTCOMMAND)) {
      if (cashToDispense > 0) {
         // PresentCommand compares the presented amount with cashToDispense, so the stored total
         // must still match what was dispensed.
         cashret = PresentCommand(cashToDispense);
         ret = (short) (cashret == RC_OK ? RC_OK : RC_NOK);
         WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
         return ret;
      } else {
        WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, "cashToDispense is zero"));
        return RC_OK;
      }
    }

    // Returns the raw Retract code, and only when the total has a whole-dollar part.
    if(stepParameter.equalsIgnoreCase(RETRACTCOMMAND)) {
      if (cashToDispense > 0) {
          return RetractCommand();
      } else {
        return RC_OK;
      }
    }
    // CashDispenserCountersCommand always returns RC_OK, so this branch returns RC_OK in every
    // case.
    if(stepParameter.equalsIgnoreCase(CASHDISPCOUNTERSCOMMAND))  {
      ret = RC_OK;
      if (cashToDispense > 0) {
        ret = CashDispenserCountersCommand();
      }
      WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
      return ret;
    }
    // The coin counters are read only when the total has cents and the kiosk is not coinless;
    // every other case returns RC_OK without opening the coin device.
    if(stepParameter.equalsIgnoreCase(COINDISPCOUNTERSCOMMAND)) {
      ret = RC_OK;
      if (coinsToDispense > 0) {
        if (! CoinLess) {
          ret = CoinDispenserCountersCommand();
        } else {
          ret = RC_OK;
        }
      } else {
          //  no coins to ask for counters
          ret = RC_OK;
      }
      WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
      return ret;
    }

    // Generic path for DISPENSEBYDEN, DISPENSEBYPOS, STATUSFORTR, STATUSFORBB and any unmatched
    // command: bills first, then coins. An unmatched command still opens the bill dispenser and
    // stores new snapshots, while the coin side returns RC_OK without opening the device.
    if (cashToDispense > 0 && fw != null) {
      cashret = PerformCommandToCashDispenser(stepParameter, cashToDispense);
    }
 
    // Done after the bill step, so a coinless kiosk still handles the bills and then skips the
    // coin device entirely.
    if(CoinLess) {
         coinsToDispense = 0;
    }
    // When coins fail but a bill amount exists, the bill outcome decides: bills that were
    // dispensed are presented and their counters written into the transaction at once, while a
    // failed bill dispense is rejected. The overall result stays RC_NOK either way, because
    // coinret is not RC_OK.
    if (coinsToDispense > 0 && coinfw != null) {
      coinret = PerformCommandToCoinDispenser(stepParameter, coinsToDispense);
      if(coinret != RC_OK && cashToDispense > 0) { // Only Present if there is Cash To Dispense
        if (cashret == RC_OK) {
           WriteJournal("Presenting Automatically");
           // The return of this PresentCommand is not checked.
           PresentCommand(cashToDispense);          
           WriteJournal("CashDispenserCounters automatically");
           CashDispenserCountersCommand();          
        } else {
           RejectCommand();
        }
      }
    }
    // Both devices must succeed; a device that was skipped (zero amount, coinless kiosk or null
    // wrapper) keeps its RC_OK and does not count against the result.
    ret = (short) (cashret == RC_OK && coinret == RC_OK ? RC_OK : RC_NOK);
    WriteJournal(String.format("ASAIDispenserStep - process: StepParameter {%s} Return %s", stepParameter, ret));
    return ret;
  }
  /**
   * Checks the status fields in a fixed order and returns RC_OK only when sDevice is 0, sSafeDoor
   * is 1, 3 or 4, usTransportWay is 0 and sCashUnits is 0 or 1; with sCashUnits 1 the cassettes
   * must also pass EvaluateCassettes. Any other value on the way gives RC_NOK.
   */
  private short EvaluateDeviceConditions(CCCDMSTATUS devStatus, CCCDMCUINFO cassInfo) {
    short rc = RC_NOK;
    /*
     * 1. Evaluate Device Status
     */
    if (devStatus.sDevice.get() == 0) {
      short safeDoor = devStatus.sSafeDoor.get();
      if (safeDoor == 1 ||
          safeDoor == 3 ||
          safeDoor == 4) {
        int transportWay = devStatus.usTransportWay.get();
        if (transportWay == 0) {
          short cass = devStatus.sCashUnits.get();
          if (cass == 0 ||
              cass == 1) {
            if (cass == 1) {
              rc = EvaluateCassettes(cassInfo);
            } else {
              rc = RC_OK;
            }
          }
        }
      }
    }
    return rc;
  }
  /**
   * Unlike EvaluateDeviceConditions, rc becomes RC_OK as soon as sDevice is 0, so a safe door,
   * transport or cash unit value outside the listed ones still yields RC_OK. Only when all of them
   * match are the cassettes checked, and only that check can turn the result to RC_NOK.
   */
  private short EvaluateDeviceConditionsForATM(CCCDMSTATUS devStatus, CCCDMCUINFO cassInfo) {
    short rc = RC_NOK;
    /*
     * 1. Evaluate Device Status
     */
    if (devStatus.sDevice.get() == 0) 
      {
        rc = RC_OK;
        short safeDoor = devStatus.sSafeDoor.get();
        if (safeDoor == 1 ||
            safeDoor == 3 ||
            safeDoor == 4) 
            {
             int transportWay = devStatus.usTransportWay.get();
             if (transportWay == 0) 
             {
               short cass = devStatus.sCashUnits.get();
               if (cass == 0 ||
                   cass == 1)
               {
                      rc = EvaluateCassettesForATM(cassInfo);
               }
           }
      }
    }
    return rc;
  }

  /**
   * Used by DispenseByPosition with a proposed breakdown. The status gates match the two-argument
   * version, but with sCashUnits 0 or 1 the cassettes are always checked against the breakdown.
   */
  private short EvaluateDeviceConditions(CCCDMSTATUS devStatus, CCCDMCUINFO cassInfo, CCCDMDENOMINATEDATA denominate) {
    trc.traceEntry(251, "ASAIDispenserStep - EvaluateDeviceConditions");
    short rc = RC_NOK;
    /*
     * 1. Evaluate Device Status
     */
    if (devStatus.sDevice.get() == 0) {
      short safeDoor = devStatus.sSafeDoor.get();
      if (safeDoor == 1 ||
          safeDoor == 3 ||
          safeDoor == 4) {
        int transportWay = devStatus.usTransportWay.get();
        if (transportWay == 0) {
          short cass = devStatus.sCashUnits.get();
          if (cass == 0 ||
              cass == 1) {
            rc = EvaluateCassettes(cassInfo, denominate);
          }
        }
      }
    }
    return rc;

  }

  /**
   * Looks at units of type 2, 5 and 3 among all twelve slots and ignores the rest. Each must
   * report status 0, 2 or 3 and have a physical position name containing "BIN"; one failing unit
   * makes the result RC_NOK, and the loop goes on only for its trace output.
   */
  private short EvaluateCassettes(CCCDMCUINFO cassInfo) {
    boolean statusOK = true;
    boolean binNameOK = true;
    int status = 0;
    for (int i = 0; i < 12 ; i++) {
      CCCDMCUDATA cassette = cassInfo.Cassette[i];
      int cassType = cassette.usType.get();
      if (cassType == 2 ||
          cassType == 5 ||
          cassType == 3) {
        status = cassette.usStatus.get();
        trc.traceEntry(251, "ASAIDispenserStep - EvaluateCassettes[" + i + "] : Status:" + status);
        if (status == 0 ||
            status == 2 ||
            status == 3) {
          String binName = cassette.achPhysicalPositionName.getString();
          trc.traceEntry(251, "ASAIDispenserStep - EvaluateCassettes[" + i + "] : BINNAME:" + binName);
          if (!binName.contains("BIN")) {
            binNameOK = false;
          }
        } else {
          statusOK = false;
        }
      }
    }
    return (short) ((statusOK && binNameOK) ? RC_OK : RC_NOK);
  }

  /**
   * Only type-3 units with ulValues of 2000 or more are checked; on the 100-times scale
   * DispenseByPosition uses, 2000 is the 20 bill. Such a unit fails when its status is 0, 2, 3 or
   * 4 and five or fewer notes remain. Example: status 0 with 5 remaining fails, with 6 remaining
   * passes; a unit with any other status is not failed here however low its count.
   */
  private short EvaluateCassettesForATM(CCCDMCUINFO cassInfo) {
    boolean statusOK = true;
    boolean binNameOK = true;
    int status = 0;
    for (int i = 0; i < 12 ; i++) {
      CCCDMCUDATA cassette = cassInfo.Cassette[i];
      int cassType = cassette.usType.get();
      if (cassType == 3) 
      {
        status = cassette.usStatus.get();
        trc.traceEntry(251, "ASAIDispenserStep - EvaluateCassettesForATM[" + i + "] : Status:" + status);
        if (cassette.ulValues.get() >= 2000)
        {
            if ((status == 0 ||
                 status == 2 ||
                 status == 3 ||
                 status == 4)
                && cassette.ulCurrentTotalRemainingInCassette.get() <= 5)
            {
                statusOK = false;
                WriteJournal(String.format(" EvaluateCassettesForATM: Cassette  %s Remaining %s False",cassette.ulValues.get(),cassette.ulCurrentTotalRemainingInCassette.get()));
            }
            
            WriteJournal(String.format(" EvaluateCassettesForATM: Cassette  %s Remaining %s",cassette.ulValues.get(),cassette.ulCurrentTotalRemainingInCassette.get()));
        }
      }
    }
    WriteJournal(String.format("EvaluateCassettesForATM:  %s",(short) ((statusOK && binNameOK) ? RC_OK : RC_NOK)));
    return (short) ((statusOK && binNameOK) ? RC_OK : RC_NOK);
  }

  /**
   * The request places its answer in the shared ASAILOFW_BOSERVERPARAMETERS item, so the read must
   * follow it, and the item holds only the last answer. Any failure keeps MAX_NOTESNUMBER.
   */
  private int GetMaxDispenseDenomination() {
      final String PROP_PARAM_VALUE = "MaxDispenseDenomination";
      int maxDispenseDenomination = (int) MAX_NOTESNUMBER;
      try {
        trc.traceEntry(251,"ASAIDispenserStep - GetMaxDispenseDenomination");
        liveOfficeFw.GetBOServerParameters(PROP_PARAM_VALUE);
        PCHAR propertyValue = new PCHAR(3000);
        dataDictionary.GetDataItem(new PCHAR("ASAILOFW_BOSERVERPARAMETERS"), propertyValue, new ULONG(0));
        String json = propertyValue.getString();
        trc.traceEntry(251," " + json);
        BOServerParameter bo = (BOServerParameter)Translator.DeserializeJSON(json, BOServerParameter.class);
        maxDispenseDenomination = Integer.parseInt(bo.Result.ParameterValue);
        trc.traceEntry(251,"ASAIDispenserStep - GetMaxDispenseDenomination PARAMETER " + maxDispenseDenomination);
      } catch (Exception e) {
         trc.traceEntry(251,"ASAIDispenserStep - GetMaxDispenseDenomination Exceptions" + e.getMessage());
      }
      return maxDispenseDenomination;
    }
    
    /**
     * Same request-then-read pattern as GetMaxDispenseDenomination on the same shared item,
     * defaulting to 5 when the request, the read, the parse or the number conversion fails.
     * Because the item holds only the last answer, these getters must run one after another, as
     * the constructor calls them.
     */
    private long GetLowCashThreshold() {
        final String PROP_PARAM_VALUE = "LowCashThreshold";
        long lowCashThreshold = 5;
        try {
          trc.traceEntry(251,"ASAIDispenserStep - GetLowCashThreshold");
          liveOfficeFw.GetBOServerParameters(PROP_PARAM_VALUE);
          PCHAR propertyValue = new PCHAR(3000);
          dataDictionary.GetDataItem(new PCHAR("ASAILOFW_BOSERVERPARAMETERS"), propertyValue, new ULONG(0));
          String json = propertyValue.getString();
          trc.traceEntry(251,"ASAIDispenserStep - GetLowCashThreshold JSON " + json);
          BOServerParameter bo = (BOServerParameter)Translator.DeserializeJSON(json, BOServerParameter.class);
          lowCashThreshold = Long.parseLong(bo.Result.ParameterValue);
          trc.traceEntry(251,"ASAIDispenserStep - GetLowCashThreshold PARAMETER " + lowCashThreshold);
        } catch (Exception e) {
           trc.traceEntry(251,"ASAIDispenserStep - GetLowCashThreshold Exceptions " + e.getMessage());
        }
        return lowCashThreshold;
      }

      /**
       * Same pattern again, defaulting to 5; here the request's return code is traced but does not
       * change the flow.
       */
      private long GetLowCoinThreshold() {
          final String PROP_PARAM_VALUE = "LowCoinThreshold";
          long lowCoinThreshold = 5;
          try {
            trc.traceEntry(251,"ASAIDispenserStep - GetLowCoinThreshold");
            short rc = liveOfficeFw.GetBOServerParameters(PROP_PARAM_VALUE);
            trc.traceEntry(251,"ASAIDispenserStep - GetLowCashThreshold RC " + rc);
            PCHAR propertyValue = new PCHAR(3000);
            dataDictionary.GetDataItem(new PCHAR("ASAILOFW_BOSERVERPARAMETERS"), propertyValue, new ULONG(0));
            String json = propertyValue.getString();
            trc.traceEntry(251,"ASAIDispenserStep - GetLowCoinThreshold JSON " + json);
            BOServerParameter bo = (BOServerParameter)Translator.DeserializeJSON(json, BOServerParameter.class);
            lowCoinThreshold = Long.parseLong(bo.Result.ParameterValue);
            trc.traceEntry(251,"ASAIDispenserStep - GetLowCoinThreshold PARAMETER " + lowCoinThreshold);
          } catch (Exception e) {
             trc.traceEntry(251,"ASAIDispenserStep - GetLowCoinThreshold Exceptions " + e.getMessage());
          }
          return lowCoinThreshold;
        }

    
  /**
   * Checks a proposed breakdown against the cassettes. The notes in all slots are summed and must
   * stay below MaxDispenseDenomination, or the result is RC_NOK without any cassette being
   * examined. Breakdown slot i is matched with the i-th type-3 unit in slot order, not with
   * cassette i.
   */
  private short EvaluateCassettes(CCCDMCUINFO cassInfo, CCCDMDENOMINATEDATA denominate) {
    boolean statusOK = true;
    boolean binNameOK = true;
    boolean totalToDispenseIsOK = true;
    int status = 0;
    int totalToDispense = 0;
    int maxDispenseDenomination = MaxDispenseDenomination;
    long lowCashThreshold = LowCashThreshold;

    for (int i = 0; i < 12; i++) {
      totalToDispense += denominate.aulCassetteValue[i].get();
    }
    List<CCCDMCUDATA> moneyCassettes = new ArrayList<CCCDMCUDATA>();
    for (int i = 0; i < 12 ; i++) {
      CCCDMCUDATA cassette = cassInfo.Cassette[i];
      if (cassette.usType.get() == 3) {
        moneyCassettes.add(cassette);
      }
    }

    // Example with the default limit of 40: a breakdown of 39 notes goes on to the cassette
    // checks, 40 notes fail immediately.
    if (totalToDispense < maxDispenseDenomination) {
      for (int i = 0; i < 12 ; i++) {
        if (denominate.aulCassetteValue[i].get() > 0) {
          CCCDMCUDATA cassette  = moneyCassettes.get(i);
          status = cassette.usStatus.get();
          WriteJournal("ASAIDispenserStep -  EvaluateCassettes[" + i + "] : Status:" + status);
          if (status == 0 ||
              status == 2 ||
              status == 3) {
            long remaining = cassette.ulCurrentTotalRemainingInCassette.get();

            trc.traceEntry(251, "ASAIDispenserStep - EvaluateCassettes[" + i + "] : Reminaing :" + remaining);
            WriteJournal("ASAIDispenserStep - EvaluateCassettes[" + i + "] :  \n\tRemaining:" + remaining +
                         " \n\tToDispense:" + denominate.aulCassetteValue[i].get() +
                         " \n\tThreshold:" + lowCashThreshold);

            // At least LowCashThreshold plus one notes must remain after dispensing. Example with
            // threshold 5: 26 remaining and 20 to dispense leaves 6, which passes; 25 remaining
            // leaves 5, which fails.
            if ((remaining - denominate.aulCassetteValue[i].get()) > lowCashThreshold) {
              cassette.achPhysicalPositionName.getString();
            } else {
              statusOK = false;
            }
          } else {
            statusOK = false;
          }
        }
      }
    } else {
      totalToDispenseIsOK = false;
    }
    return (short) ((statusOK && binNameOK && totalToDispenseIsOK) ? RC_OK : RC_NOK);
  }

  /**
   * Coin version of the gate chain: device 0, safe door 1, 3 or 4, transport 0 and dispenser 0 or
   * 1 must all match before the hoppers are evaluated. Failure is reported as 4 rather than
   * RC_NOK; callers only compare the result with RC_OK.
   */
  private short EvaluateDeviceConditions(COINOUTSYSTEMSTATUS devStatus, int numberOfHoppers, COINOUTCASHUNIT cassInfo[]) {
    short rc = 4;
    /*
     * 1. Evaluate Device Status
     */
    if (devStatus.usDevice.get() == 0) {
      int safeDoor = devStatus.usSafeDoor.get();
      if (safeDoor == 1 ||
          safeDoor == 3 ||
          safeDoor == 4) {
        int transportWay = devStatus.usTransport.get();
        if (transportWay == 0) {
          int cass = devStatus.usDispenser.get();
          if (cass == 0 ||
              cass == 1) {
            rc = EvaluateHoppers(numberOfHoppers, cassInfo);
          }
        }
      }
    }
    WriteJournal(String.format("Coin Dispenser Dispensing EvaluateDeviceConditions  Result {%s}", rc),MSG400023);
    return rc;
  }

  /**
   * The coin device passes when at least one hopper of value 1, 5 or 25 has status 0, 2 or 3 and
   * more coins than LowCoinThreshold; hoppers of any other value never count. Example with
   * threshold 5: a 25-value hopper holding 6 coins is enough even if every other hopper is empty.
   * Failure returns 4.
   */
  private short EvaluateHoppers(int numberOfHoppers, COINOUTCASHUNIT hoppers[]) {
    boolean binNameOk = true;
    boolean status1Ok = false;
    boolean status5Ok = false;
    boolean status25Ok= false;
    int status = 0;
    for (int i = 0; i < numberOfHoppers ; i++) {      
      status = hoppers[i].usStatus.get();
      WriteJournal("ASAIDispenserStep - EvaluateHoppers[" + i + "] : Status:" + status,MSG400023);
      if (status == 0
          || status == 2
          || status == 3) {
        long remaining = hoppers[i].ulCount.get();
        if ((remaining) > LowCoinThreshold) {
          if(hoppers[i].ulValues.get() == 1)
            status1Ok = true;
          if(hoppers[i].ulValues.get() == 5)
            status5Ok = true;
          if(hoppers[i].ulValues.get() == 25)
            status25Ok = true;
          String binName = hoppers[i].szPhysicalPositionName.getString();
          trc.traceEntry(251, "ASAIDispenserStep - EvaluateHoppers[" + i + "] : BINNAME:" + binName);
        }
      }
    }
    boolean statusOK = status1Ok || status5Ok || status25Ok;
    WriteJournal(String.format("Coin Dispenser EvaluateHoppers ret {%s} ", (short)((binNameOk && statusOK) ? RC_OK : 4)),MSG400023);
    return (short) ((binNameOk && statusOK) ? RC_OK : 4);
  }

  /**
   * Opens the bill dispenser, refreshes devStatus and cassInfo, and stores both before-snapshots
   * whatever the command, so every call resets the baseline that the counters commands diff
   * against. Dispense commands then dispense and reject on failure; status commands run a dry-run
   * breakdown. Close is called whether or not Open succeeded.
   */
  private short PerformCommandToCashDispenser(String stepParameter, int amountToDispense) {
    WriteJournal(String.format("PerformCommandToCashDispenser: Step: {%s} Amount: {%s}", stepParameter, amountToDispense));
    short ret = RC_OK;
    /*
     *#########################################################
     * Cash Dispenser operations are performed here:
     * ########################################################
     *
     * Open:
     */
    ret = fw.Open();
    trc.traceEntry(251, String.format("ASAIDispenserStep - PerformCommandToCashDispenser: CCCdmFW.Open: {%s}", ret));
    /*
     * If Open returns an OK
     */
    if (ret == RC_OK) {
      /*
       * Get Status:
       */
      devStatus = new CCCDMSTATUS();
      ret = fw.GetStatus(devStatus, null);
      trc.traceEntry(251, String.format("ASAIDispenserStep - PerformCommandToCashDispenser: CCCdmFW.GetStatus: {%s}", ret));
      /*
       * Get Cass Info:
       */
      cassInfo = new CCCDMCUINFO();
      ret = fw.GetCUInfo(cassInfo);
      LogDevStatus(devStatus);
      LogCashUnit(cassInfo);
      /* ##################################################################
       * Extended
       * ##################################################################
       **/
      CCCDMCASHUNIT_EX[] aCassInfoExt = CassetteExtendedInfo();
      LogCashUnitEx(aCassInfoExt);

      /*
       * Save counters in data dictionary
       * since it is not possible to save
       * objects in data dictionary,
       * I serialize the object.
       */
      DispensingCounters disp = GetDispensingCounters(cassInfo);
      String json = disp.ToJSON();
      dataDictionary.SetDataItem(ASAIDISPENSING_PROP_COUNTERS, json);
      DispensingCounters extDisp = GetDispensingCounters(aCassInfoExt);
      json = extDisp.ToJSON();
      dataDictionary.SetDataItem(ASAIDISPENSING_PROP_COUNTERS2, json);
      /*
       * Evaluate Status:
       */
      ret = devStatus.sDevice.get();
      if (devStatus.sDevice.get() == 0) {
        if(stepParameter.equalsIgnoreCase(DISPENSBYPOSCOMMAND) || stepParameter.equalsIgnoreCase(DISPENSBYDENCOMMAND)) {
          /*
           * Turn on dispenser light
           */
          light.SetDispenserLightForDispensing();
          if(stepParameter.equalsIgnoreCase(DISPENSBYPOSCOMMAND)) {
            ret = DispenseByPosition(amountToDispense, true);
          }
          if(stepParameter.equalsIgnoreCase(DISPENSBYDENCOMMAND)) {
            ret = DispenseByDenomination(amountToDispense, true);
          }
          if (ret != RC_OK) {
            //  Reject
            WriteJournal(String.format("PerformCommandToCashDispenser %s Rejecting by Dispensing Return {%s}", stepParameter, ret));
            // RejectCommand opens and closes the device itself and then runs ADRS and a hardware
            // reset; its return is ignored, so ret keeps the dispense error unless the shutter
            // check below turns it into RC_NOK.
            RejectCommand();
          }
        }

        // This check also runs after the two dispense commands, so a non-zero shutter or cash-tray
        // value turns even a successful dispense into RC_NOK. The status commands reach the device
        // only through a dry run with dispensePhysically false.
        if (devStatus.usShutter.get() == 0 && devStatus.usCashTray.get() == 0) {
          if(stepParameter.equalsIgnoreCase(STATUSCOMMANDFORBB)) {
            ret = DispenseByPosition(amountToDispense, false);
          }
          if(stepParameter.equalsIgnoreCase(STATUSCOMMANDFORTR)) {
            ret = DispenseByDenomination(amountToDispense, false);
          }
        } else {
          ret = RC_NOK;
        }
      } else {
        /*
         *-------------------------------------------------------------------------------------------------
         *      If device is not online
         *---------------------------------------------------------------------------------------------------
         */
        ret = RC_NOK;
      }

    }
    fw.Close();
    WriteJournal(String.format("PerformCommandToCashDispenser: Step: {%s} Amount: {%s} Return %s", stepParameter, amountToDispense, ret));
    return ret;
  }

  /**
   * Reads the cash-in transaction, keeps its raw JSON for CreateBillDispensingResponse and sets
   * transactionType from it. For a TR transaction the charity amount in ASAICHARITY_CHANGE_END is
   * subtracted. Any exception is journaled and the total reached so far is returned: 0 when the
   * JSON cannot be parsed, the unreduced total when only the charity step fails.
   */
  private float GetTotalAndTrnTypeFromDataDict() {
    float total = 0;
    try {
      PCHAR json = new PCHAR(5000);
      dataDictionary.GetDataItem(new PCHAR("ASAICASHIN_TRANSACTION"), json, new ULONG(0));
      TRBBTransactionFromDict = json.getString();
      Transaction transaction = (Transaction)Translator.DeserializeJSON(json.getString(), Transaction.class);
      total = transaction.total;
      transactionType = transaction.type;
      WriteJournal("ASAIDispenserStep - GetTotalAndTrnTypeFromDataDict " + TRBBTransactionFromDict);
      /*
	    Charity Handling
       **/
      if (transactionType.equalsIgnoreCase("TR")) {
        PCHAR ddChange = new PCHAR(100);
        dataDictionary.GetDataItem(new PCHAR("ASAICHARITY_CHANGE_END"), ddChange, new ULONG(0));
        WriteJournal("ASAIDispenserStep - GetTotalAndTrnTypeFromDataDict ASAICHARITY_CHANGE_END: " + ddChange,400024);
        if (ddChange != null && !ddChange.toString().isEmpty() ) {
          // Both values are rounded to cents before the subtraction so that float noise does not
          // reach the cent count. Example: total 20.75 and change 0.75 give 2075/100.0 minus
          // 75/100.0, which is 20.0, so 20 dollars and no coins are dispensed.
          total = (float)(Math.round(total * 100.0) / 100.0 -
                          Math.round(Float.parseFloat(ddChange.toString()) * 100.0) / 100.0);
          WriteJournal("ASAIDispenserStep - GetTotalAndTrnTypeFromDataDict new Total: " + total,400024);
        }
      }
    } catch (Exception ex) {
      WriteJournal(String.format("ASAIDispenserStep - GetTotalFromDataDict: ERROR: {%s}", ex.getMessage()),400024);
    }
    return total;
  }

  /**
   * Reads the e-check transaction's Total; transactionType becomes "ECHECK" only after the parse
   * succeeds. Any failure is traced and 0 returned, which makes every e-check branch skip the
   * device.
   */
  private float GetTotalAndTrnTypeFromECheckDataDict() {
    float total = 0;
    try {
      PCHAR json = new PCHAR(5000);
      dataDictionary.GetDataItem(new PCHAR("ASAIECHECK_TRANSACTION"), json, new ULONG(0));
      trc.traceEntry(250, String.format("ASAIDispenserStep - GetTotalAndTrnTypeFromECheckDataDict: Property: {%s}", json.getString()));
      ECheckTransaction transaction = (ECheckTransaction) Translator.DeserializeJSON(json.getString(), ECheckTransaction.class);
      trc.traceEntry(250, String.format("ASAIDispenserStep - GetTotalAndTrnTypeFromECheckDataDict: Total: {%s}", transaction.Total));
      total = transaction.Total;
      transactionType = "ECHECK";
      WriteJournal(String.format("Getting Total from Echeck: {%s}", total));
    } catch (Exception ex) {
      trc.traceEntry(250, String.format("ASAIDispenserStep - GetTotalAndTrnTypeFromECheckDataDict: ERROR: {%s}", ex.getMessage()));
    }
    return total;
  }
  /**
   * Cash-advance counterpart that sets transactionType to "CA". A failure returns 0, so DENOMINATE
   * then returns RC_NOK while the other cash-advance branches skip the device and return RC_OK.
   */
  private float GetTotalAndTrnTypeFromCADataDict() {
	   float total = 0;
	    try {
	      PCHAR json = new PCHAR(5000);
	      dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), json, new ULONG(0));
	      trc.traceEntry(250, String.format("ASAIDispenserStep - GetTotalAndTrnTypeFromCADataDict: Property: {%s}", json.getString()));
	      CATransaction transaction = (CATransaction)Translator.DeserializeJSON(json.getString(), CATransaction.class);
	      trc.traceEntry(250, String.format("ASAIDispenserStep - GetTotalAndTrnTypeFromCADataDict: Total: {%s}", transaction.Total));
	      total = transaction.Total;
	      transactionType = "CA";
	      WriteJournal(String.format("Getting Total from CA: {%s}", total));
	    } catch (Exception ex) {
	      trc.traceEntry(250, String.format("ASAIDispenserStep - GetTotalAndTrnTypeFromCADataDict: ERROR: {%s}", ex.getMessage()));
	    }
	    return total;
  }

  
  /**
   * The cast truncates toward zero: 57.99 gives 57, and a negative total such as -3.5 gives -3,
   * which the callers' greater-than-zero checks then skip.
   */
  private int GetIntegerPartFromTotal(float total) {
    int intPart = 0;
    //  Intpart of Total
    intPart = (int)total;
    trc.traceEntry(250, String.format("ASAIDispenserStep - GetIntegerPartFromTotal:  {%s}", intPart));
    return intPart;
  }

  /**
   * Takes the first two digits after the decimal point of the float's string form as a cent count.
   * Appending "00" guarantees two digits exist: 23.75 becomes "23.7500" and yields 75, 23.5
   * becomes "23.500" and yields 50, 23.0 becomes "23.000" and yields 0. Digits past the second are
   * dropped, not rounded.
   */
  private int GetFractionalPartFromTotal(float total) {
    String floatAsString = String.valueOf(total);
    int indexOfDecimal = 0;
    int fractPart = 0;
    if (floatAsString.indexOf(".") == -1) {
      floatAsString = floatAsString + ".00";
    }
    else {
      floatAsString = floatAsString + "00";
    }
    indexOfDecimal = floatAsString.indexOf(".");
    fractPart = Integer.parseInt(floatAsString.substring(indexOfDecimal+1,indexOfDecimal+3));
    trc.traceEntry(250, String.format("ASAIDispenserStep - GetFractionalPartFromTotal:  {%s}", fractPart * 100));
    return fractPart;
  }

  /**
   * Acts only for DISPENSEBYDEN, DISPENSEBYPOS, STATUSFORTR and STATUSFORBB. Any other command
   * returns RC_OK without opening the coin device.
   */
  private short PerformCommandToCoinDispenser(String stepParameter, int amountToDispense) {
    WriteJournal(String.format("PerformCommandToCoinDispenser: Step: {%s} Amount: {%s}", stepParameter, amountToDispense));
    short ret = RC_OK;
    if(stepParameter.equalsIgnoreCase(DISPENSBYDENCOMMAND) || stepParameter.equalsIgnoreCase(STATUSCOMMANDFORTR) ||
       stepParameter.equalsIgnoreCase(STATUSCOMMANDFORBB) || stepParameter.equalsIgnoreCase(DISPENSBYPOSCOMMAND)) {
      /*
       *#########################################################
       * Coin Dispenser Dispensing  located here:
       * ########################################################
       *
       * Open:
       */
      ret = coinfw.Open();
      trc.traceEntry(251, String.format("ASAIDispenserStep - PerformCommandToCoinDispenser: CCCoinOutFW.Open: {%s}", ret));
      if (ret == RC_OK) {
        /*
         * Get Status:
         */
        COINOUTSYSTEMSTATUS devStatus = new COINOUTSYSTEMSTATUS();
        trc.traceEntry(251, String.format("ASAIDispenserStep - PerformCommandToCoinDispenser: CCCoinOutFW.GetSystemStatus: {%s}", ret));
        // ret now holds the GetbStatus code, which decides below whether coin dispensing can go on
        // at all.
        ret = coinfw.GetbStatus(devStatus);
        LogDevStatus(ret, devStatus);
        trc.traceEntry(251, String.format("ASAIDispenserStep - PerformCommandToCoinDispenser: CCCoinOutFW.GetbStatus: {%s}", ret));
        // numberOfCashUnits is a field, so the hopper count read here stays available to later
        // calls.
        numberOfCashUnits = new USHORT(0);
        short rc = coinfw.ReadCashUnitInfo(numberOfCashUnits);
        trc.traceEntry(251, "ASAIDispenserStep - PerformCommandToCoinDispenser: CCCoinOutFW.ReadCashUnitInfo: " + rc + " numberOfCashUnits:" + numberOfCashUnits.get());
        /*
         * Get Hoppers Info:
         */
        hopperInfo = HoppersInfo(numberOfCashUnits.get());
        /*
         * Save counters in data dictionary
         * since it is not possible to save
         * objects in data dictionary,
         * I serialize the object.
         */
        DispensingCounters disp = GetCoinDispensingCounters(numberOfCashUnits.get(), hopperInfo);
        // The coin before-snapshot is stored before any coins move; CoinDispenserCountersCommand
        // later reads it from ASAIDISPENSING_COINDISPCOUNTERS. It is written only when Open
        // succeeded.
        String json = disp.ToJSON();
        dataDictionary.SetDataItem(ASAIDISPENSING_PROP_COINDISPCOUNTERS, json);

        // Only a GetbStatus return of 20 lets the coin path proceed; any other value, RC_OK
        // included, ends with RC_NOK.
        if (ret == 20) {
          //  Denominate first
          ret = CoinDispenserDenominate(numberOfCashUnits.get(), amountToDispense);
          /*
           * Evaluate and log device status:
           */
          ret = EvaluateDeviceConditions(devStatus, numberOfCashUnits.get(), hopperInfo);
          // The Denominate result was overwritten by the evaluation, so it only appears in the
          // journal; the evaluation alone gates the physical dispense.
          trc.traceEntry(251, String.format("ASAIDispenserStep - PerformCommandToCoinDispenser: EvaluateDeviceConditions: {%s}", ret));
          // DISPENSEBYPOS also dispenses coins by denomination; position rules apply to bills
          // only.
          if(stepParameter.equalsIgnoreCase(DISPENSBYDENCOMMAND) || stepParameter.equalsIgnoreCase(DISPENSBYPOSCOMMAND)) {
            /**
             * Turn on coin dispenser light
             **/
            light.SetCoinDispenserLightForDispensing();
            if (ret == RC_OK)
              ret = DispenseByDenomination(numberOfCashUnits.get(), amountToDispense, hopperInfo);
          }
          // For the two status commands the evaluation result is replaced by RC_OK, so they
          // succeed whenever GetbStatus returned 20.
          if(stepParameter.equalsIgnoreCase(STATUSCOMMANDFORTR) || stepParameter.equalsIgnoreCase(STATUSCOMMANDFORBB)) {
            ret = RC_OK;
          }
        } else {
          ret = RC_NOK;
        }
      }

      // Runs even when Open failed, but not for commands outside the four handled names, which
      // never opened the device.
      coinfw.Close();
    }
    WriteJournal(String.format("PerformCommandToCoinDispenser: Step: {%s} Amount: {%s} Return %s", stepParameter, amountToDispense, ret));
    trc.traceEntry(251, String.format("ASAIDispenserStep - PerformCommandToCoinDispenser: Return {0}", ret));
    return ret;
  }

  /**
   * Asks the coin device for a breakdown of the cent amount with algorithm 3 and journals each
   * hopper's count and whether all were zero. ret starts at -10, so a throw before Denominate
   * returns shows up as -10 in the journal and in the return value.
   */
  private short CoinDispenserDenominate(int numberOfHoppers, int amountToDispense) {
    PULONG denominate = new PULONG(numberOfHoppers);
    COINOUTAMOUNT amount = new COINOUTAMOUNT();
    amount.szCurrencyID = new PCHAR(CURRENCY);
    amount.ulAmount = new ULONG(amountToDispense);
    for(int i = 0; i < numberOfHoppers; i++) {
      denominate.set(i, new ULONG(0));
    }
    USHORT algorithm = new USHORT(3);
    USHORT mixNumber = new USHORT(0);
    WriteJournal(String.format("Coin Dispenser Denominate (BIGNOTES) {%s}", amountToDispense),MSG400023);
    boolean allZero = true;
    short ret = -10;
    String msg = "";
    try {
        ret = coinfw.Denominate(amount, denominate, algorithm, mixNumber);
        for (int i = 0; i < numberOfHoppers; i++) {
            msg = msg + "DENOMINATE[" + i + "] " + denominate.get(i).get();
            msg = msg + "\n";
            if (denominate.get(i).get() > 0) {
                allZero = false;
            }
        }
    } catch (Exception e) {
        WriteJournal(String.format("ERROR Coin Dispenser Denominate {%s} {%s} {%s} {%s} ", ret, msg, allZero, e.getMessage()),MSG400023);
    }
    WriteJournal(String.format("Coin Dispenser Denominate {%s} {%s} {%s}",ret,msg,allZero),MSG400023);

    trc.traceEntry(251, String.format("ASAIDispenserStep - CoinDispenserDenominate: {%s}", ret));

    return ret;
  }

  /**
   * Reads each hopper by index 0 to numberOfHoppers minus 1. Per-hopper return codes are only
   * traced, so the array always holds one entry per hopper, and a count of zero gives an empty
   * array.
   */
  private COINOUTCASHUNIT[] HoppersInfo(int numberOfHoppers) {
    short ret = RC_OK;
    COINOUTCASHUNIT hopperInfo[] = new COINOUTCASHUNIT[numberOfHoppers];
    for (int i = 0; i < numberOfHoppers; i++) {
      USHORT index = new USHORT(i);
      COINOUTCASHUNIT cassInfo = new COINOUTCASHUNIT();
      ret = coinfw.GetCashUnitInfo(index, cassInfo);
      trc.traceEntry(251, "ASAIDispenserStep - HoppersInfo: CCCoinOutFW.GetCashUnitInfo:" + ret + " Hopper:" + i);
      hopperInfo[i] = cassInfo;
      LogCashUnit(i, cassInfo);
    }
    return hopperInfo;
  }

  /**
   * Bill-breaking dispense for exact amounts of 5, 10, 20, 50 or 100; any other amount, or a null
   * rule set, returns RC_NOK at once. Rules are tried in sorted order, and the first whose
   * breakdown maps fully to cassettes and passes the device evaluation is kept. It relies on
   * devStatus and cassInfo having been refreshed by PerformCommandToCashDispenser in the same
   * call.
   */
  private short DispenseByPosition(int amountToDispense, boolean dispensePhysically) {
    short rc = RC_NOK;
    trc.traceEntry(251, String.format("ASAIDispenserStep - DispenseByPosition , AmountToDisp {%s}  dispensePhisically {%s} ", amountToDispense, dispensePhysically));
    try {
      BillBreakingRule[] bbRules = null;
      switch(amountToDispense) {
        case 5:
          bbRules = BBRulesOf5;
          break;
        case 10:
          bbRules = BBRulesOf10;
          break;
        case 20:
          bbRules = BBRulesOf20;
          break;
        case 50:
          bbRules = BBRulesOf50;
          break;
        case 100:
          bbRules = BBRulesOf100;
          break;
      }
      if(bbRules == null) {
        return rc;
      }
      // A rule set that fails Utils.VerifyBBRulesIntegrity skips the loop and returns RC_NOK
      // through the final return.
      boolean ruleIsValid = Utils.VerifyBBRulesIntegrity(bbRules);
      WriteJournal(String.format("BB Rules Ordered by ASC: %s BB Integrity %s",Translator.SerializeJSON(bbRules), ruleIsValid));
      boolean statusOK = false;
      if (ruleIsValid) {
        CCCDMDENOMINATEDATA denominate = new CCCDMDENOMINATEDATA();
        boolean foundRule = false;
        String msg = "";
        for (int rule = 0; rule < bbRules.length ; rule++) {
          int toassign = 0;
          trc.traceEntry(251, String.format("ASAIDispenserStep - DispenseByPosition Rule PatternName:[%s] Denomination:[%d] ",bbRules[rule].PatternName,bbRules[rule].Denomination));
          // Example for amount 20 with a rule of one Bill_10 and two Bill_5: toassign is 3, and
          // with cassettes valued 1000 and 500 both found, assigned is also 3, so the rule
          // matches.
          if (bbRules[rule].Denomination == amountToDispense) {
            for (int den = 0; den < 12 ; den++) {
              denominate.aulCassetteValue[den].set(0);
            }
            // Each bill count goes to the cassette whose value is 100 times the bill, so Bill_5
            // goes where ulValues is 500. A bill with no matching cassette still counts in
            // toassign, so the rule cannot match.
            if (bbRules[rule].Bill_1 != 0) {
              int index = GetCCCDMDENOMINATEDATAIndex(cassInfo, rule, 100, bbRules[rule].Bill_1);
              toassign += bbRules[rule].Bill_1;
              if (index != -1) {
                denominate.aulCassetteValue[index].set(bbRules[rule].Bill_1);
              }
            }
            if (bbRules[rule].Bill_5 != 0) {
              int index = GetCCCDMDENOMINATEDATAIndex(cassInfo, rule, 500, bbRules[rule].Bill_5);
              toassign += bbRules[rule].Bill_5;
              if (index != -1) {
                denominate.aulCassetteValue[index].set(bbRules[rule].Bill_5);
              }
            }
            if (bbRules[rule].Bill_10 != 0) {
              int index = GetCCCDMDENOMINATEDATAIndex(cassInfo, rule, 1000, bbRules[rule].Bill_10);
              toassign += bbRules[rule].Bill_10;
              if (index != -1) {
                denominate.aulCassetteValue[index].set(bbRules[rule].Bill_10);
              }
            }
            if (bbRules[rule].Bill_20 != 0) {
              int index = GetCCCDMDENOMINATEDATAIndex(cassInfo, rule, 2000, bbRules[rule].Bill_20);
              toassign += bbRules[rule].Bill_20;
              if (index != -1) {
                denominate.aulCassetteValue[index].set(bbRules[rule].Bill_20);
              }
            }
            if (bbRules[rule].Bill_50 != 0) {
              int index = GetCCCDMDENOMINATEDATAIndex(cassInfo, rule, 5000, bbRules[rule].Bill_50);
              toassign += bbRules[rule].Bill_50;
              if (index != -1) {
                denominate.aulCassetteValue[index].set(bbRules[rule].Bill_50);
              }
            }
          }
          int assigned = 0;
          for (int den = 0; den < 12 ; den++) {
            assigned += denominate.aulCassetteValue[den].get();
          }
          // foundRule reflects only the rule checked last; it is journaled after the loop.
          foundRule = assigned == toassign;
          if (foundRule) {
            WriteJournal(String.format("ASAIDispenserStep-DispenseByPos. Found Rule: %d",rule));
            msg = String.format("ASAIDispenserStep-DispenseByPos.Values to Dispense:");
            for (int i = 0; i < 12 ; i++) {
              msg +=  "\n\t";
              msg += String.format("[%d]: Value:%d ",i,denominate.aulCassetteValue[i].get());
            }
            WriteJournal(msg);
            PCHAR currency = new PCHAR(CURRENCY);
            LONG amount = new LONG(0);
            USHORT algorithm  = new USHORT(1);
            // The Denominate return is replaced by the evaluation on the next line, so only the
            // cassette and device check decides whether this rule is kept.
            rc = fw.Denominate(currency, amount, denominate, algorithm);
            /*
             * Evaluate and log device status:
             */
            rc = EvaluateDeviceConditions(devStatus, cassInfo, denominate);
            WriteJournal(String.format("DispenseByPos: EvaluateDeviceConditions: {%s}", rc));
            if (rc == RC_OK) {
              // Setting rule to the array length ends the loop after this rule while its breakdown
              // stays in denominate for the dispense below.
              rule = bbRules.length;
              statusOK = true;
            }
          }
        }
        WriteJournal(String.format("Dispense By Position: Status {%s} DispensePhisically {%s} FoundRule %s",statusOK,dispensePhysically,foundRule),MSG402000);
        /*
         * Finally return status:
         */
        if (statusOK && dispensePhysically) {
          trc.traceEntry(251, String.format("ASAIDispenserStep-DispenseByPos: Before Dispensing"));
          PCHAR currency = new PCHAR(CURRENCY);
          LONG amount = new LONG(0);
          USHORT algorithm  = new USHORT(1);
          WriteJournal(String.format("Dispensing %s", amountToDispense),MSG402000);
          rc = Dispense(currency, amount, denominate, algorithm);
          WriteJournal(String.format("Dispensing Result:{%s}", rc),MSG402000);
        }
        return rc;
      }
    } catch (Exception ex) {
        WriteJournal("ASAIDispenserStep - DispenseByPos Exception " + ex.getMessage(),MSG402000);
    }
    return rc;
  }

  /**
   * Returns one below the index of the first type-3 cassette whose ulValues equals denomination,
   * or -1 when none matches; the offset matches the slot numbering the response builders read.
   * Setting i to 12 ends the scan at the first match. rule and numOfBills serve only the trace
   * lines.
   */
  private int GetCCCDMDENOMINATEDATAIndex(CCCDMCUINFO cassInfo, int rule, int denomination, int numOfBills) {
     int index = -1;
     trc.traceEntry(251, String.format("ASAIDispenserStep - GetCCCDMDENOMINATEDATAIndex. Rule #%d Rule Den: %d Rule Bills: %d",rule,denomination/100,numOfBills));
     for (int i = 0; i < 12 ; i++) {
       CCCDMCUDATA cassette = cassInfo.Cassette[i];
       int cassType = cassette.usType.get();
       if (cassType == 3) {
         try{
           if (cassette.ulValues.get() == denomination) {
             index = i - 1;
             trc.traceEntry(251, String.format("ASAIDispenserStep - GetCCCDMDENOMINATEDATAIndex.Cass[%d] Cass Den:[%d] ",i-1,cassette.ulValues.get()));
             i = 12;
           }
         } catch(Exception exc) {
           trc.traceEntry(251, String.format("ASAIDispenserStep - GetCCCDMDENOMINATEDATAIndex.Exception on PhysicalPositionName:-%s-", cassette.achPhysicalPositionName.getString()));
         }
       }
     }
     trc.traceEntry(251, String.format("ASAIDispenserStep - GetCCCDMDENOMINATEDATAIndex. Index: %d",index));
     return index;
  }

  /**
   * Adds one bill entry per type-3 cassette with notes in the breakdown, reading slot i-1 for
   * cassette i, and writes the transaction back to ASAICASHIN_TRANSACTION. It starts from the JSON
   * cached in TRBBTransactionFromDict. If the transaction already lists bills, it returns without
   * writing, so only the first call in a flow records them.
   */
  private void CreateBillDispensingResponse(CCCDMCUINFO cassInfo, CCCDMDENOMINATEDATA dispensing) {
    /*
   	 *
   	 * Dispensing Info:
   	 *
   	 * Notice that this function is being called many times per transaction:
   	 */
    WriteJournal(String.format("ASAIDispenserStep - CreateDispensingResponse: Transaction From Dict: {%s}", TRBBTransactionFromDict));
    Transaction transaction = (Transaction)Translator.DeserializeJSON(TRBBTransactionFromDict, Transaction.class);
    Transaction.Dispensing bill;
    if (transaction.bills != null) {
      WriteJournal("WARNING : CASHDIPSCOUNTER IS BEING CALLED  MANY TIMES IN THE SAME FLOW " + transaction.ToJSON());
      return;
    }
    for (int i = 0; i < 12 ; i++) {
      CCCDMCUDATA cassette = cassInfo.Cassette[i];
      int cassType = cassette.usType.get();
      if (cassType == 3) {
        if (dispensing.aulCassetteValue[i-1].get() > 0) {
          if (transaction.bills == null) {
            transaction.bills = new ArrayList<Transaction.Dispensing>();
          }
          bill = transaction.new Dispensing();
          // ulValues is 100 times the bill value, so a cassette valued 2000 is recorded as 20.
          bill.denomination = (int)cassette.ulValues.get() / 100;
          bill.numberOfNotes = (int)dispensing.aulCassetteValue[i-1].get();
          bill.position = i - 1;
          transaction.bills.add(bill);
        }
      }
    }
    String json = transaction.ToJSON();
    dataDictionary.SetDataItem("ASAICASHIN_TRANSACTION", json);
    WriteJournal(String.format("ASAIDispenserStep - CreateDispensingResponse At the END: {%s}", json));
  }

  /**
   * Cash-advance counterpart that reads ASAICASHADV_TRANSACTION fresh from the dictionary. There
   * is no early return when bills already exist; new entries are appended to any already in the
   * JSON. An exception is journaled and null returned; the callers do not use the returned
   * transaction.
   */
  private CATransaction CreateBillDispensingResponseOnCATransaction(CCCDMCUINFO cassInfo, CCCDMDENOMINATEDATA dispensing) {
    try
    {
      PCHAR propertyValue = new PCHAR(1000);
      dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), propertyValue, new ULONG(0));
      trc.traceEntry(250, String.format("ASAIDispenserStep - CreateBillDispensingResponseOnCATransaction: Property: {%s}", propertyValue.getString()));
      CATransaction transaction = (CATransaction)Translator.DeserializeJSON(propertyValue.getString(), CATransaction.class);
      for (int i = 0; i < 12; i++) {
        CCCDMCUDATA cassette = cassInfo.Cassette[i];
        int cassType = cassette.usType.get();
        if (cassType == 3)
        {
          if (dispensing.aulCassetteValue[i - 1].get() > 0)
          {
            if (transaction.bills == null) {
              transaction.bills = new ArrayList<CATransaction.Dispensing>();
            }
            CATransaction.Dispensing bill = transaction.new Dispensing();
            bill.denomination = (int)cassette.ulValues.get() / 100;
            bill.numberOfNotes = (int)dispensing.aulCassetteValue[i - 1].get();
            bill.position = i - 1;
            transaction.bills.add(bill);
          }
        }
      }
      String json = transaction.ToJSON();
      trc.traceEntry(250, String.format("ASAIDispenserStep - CreateBillDispensingResponseOnCATransaction: JSON: {%s}", json));
      dataDictionary.SetDataItem("ASAICASHADV_TRANSACTION", json);
      WriteJournal("CA Dispensing Info " + json,MSG403001);
      return transaction;
    }
    catch (Exception e)
    {
      WriteJournal("Bill response " + e.getMessage());
    }
    return null;
  }


  /**
   * E-check counterpart that reads and writes ASAIECHECK_TRANSACTION, with the same append
   * behaviour and the same i-1 slot reading.
   */
  private void CreateBillDispensingResponseOnECheckTransaction(CCCDMCUINFO cassInfo, CCCDMDENOMINATEDATA dispensing) {
      try
      {
        PCHAR propertyValue = new PCHAR(5000);
        dataDictionary.GetDataItem(new PCHAR("ASAIECHECK_TRANSACTION"), propertyValue, new ULONG(0));
        trc.traceEntry(250, String.format("ASAIDispenserStep - CreateBillDispensingResponseOnECheckTransaction: Property: {%s}", propertyValue.getString()));
        WriteJournal(String.format("ASAIDispenserStep - CreateBillDispensingResponseOnECheckTransaction: Property: {%s}", propertyValue.getString()));
        ECheckTransaction transaction = (ECheckTransaction)Translator.DeserializeJSON(propertyValue.getString(), ECheckTransaction.class);
        for (int i = 0; i < 12; i++) {
          CCCDMCUDATA cassette = cassInfo.Cassette[i];
          int cassType = cassette.usType.get();
          if (cassType == 3)
          {
            if (dispensing.aulCassetteValue[i - 1].get() > 0)
            {
              if (transaction.bills == null) {
                transaction.bills = new ArrayList<ECheckTransaction.Dispensing>();
              }
              ECheckTransaction.Dispensing bill = transaction.new Dispensing();
              bill.denomination = (int)cassette.ulValues.get() / 100;
              bill.numberOfNotes = (int)dispensing.aulCassetteValue[i - 1].get();
              bill.position = i - 1;
              transaction.bills.add(bill);
            }
          }
        }
        String json = transaction.ToJSON();
        trc.traceEntry(250, String.format("ASAIDispenserStep - CreateBillDispensingResponseOnECheckTransaction: JSON: {%s}", json));
        dataDictionary.SetDataItem("ASAIECHECK_TRANSACTION", json);
        WriteJournal("ECheck  Dispensing Info: " + json,MSG401052);
      }
      catch (Exception e)
      {
        WriteJournal("Bill response " + e.getMessage());
      }

  }

   /**
    * Adds one coin entry per hopper with a positive count and writes the cash-in transaction back;
    * like the bill version it returns early when coins are already recorded. Each hopper's info is
    * read again to get its value. Exceptions are not caught here and pass to the caller.
    */
   private void CreateCoinDispenserResponse(int numberOfHoppers, PULONG dispensing) {
    /*
   	 *
   	 * Dispensing Info:
   	 */
    PCHAR propertyValue = new PCHAR(5000);
    dataDictionary.GetDataItem(new PCHAR("ASAICASHIN_TRANSACTION"), propertyValue, new ULONG(0));
    trc.traceEntry(250, String.format("ASAIDispenserStep - CreateCoinDispensingResponse: Property: {%s}", propertyValue.getString()));
    Transaction transaction = (Transaction)Translator.DeserializeJSON(propertyValue.getString(), Transaction.class);
    Transaction.Dispensing coin;

    if (transaction.coins != null) {
      WriteJournal("WARNING : COINDIPSCOUNTER IS BEING CALLED MANY TIMES IN THE SAME FLOW" + transaction.ToJSON());
      return;
    }
    for (int i = 0; i < numberOfHoppers; i++) {
      COINOUTCASHUNIT cassInfo = new COINOUTCASHUNIT();
      coinfw.GetCashUnitInfo(new USHORT(i), cassInfo);
      trc.traceEntry(251, "ASAIDispenserStep - CreateCoinDispenserResponse: PULONG.[" + i + "]:" + dispensing.get(i).get());
      if (dispensing.get(i).get() > 0) {
        if (transaction.coins == null) {
         transaction.coins = new ArrayList<Transaction.Dispensing>();
       }
       coin = transaction.new Dispensing();
       // Coin values are stored as ulValues without the division used for bills, and position is
       // the hopper index itself.
       coin.denomination = (int)cassInfo.ulValues.get();
       coin.numberOfNotes = (int)dispensing.get(i).get();
       coin.position = i;
       transaction.coins.add(coin);
     }
   }
   String json = transaction.ToJSON();
   trc.traceEntry(251, String.format("ASAIDispenserStep - CreateCoinDispensingResponse.New JSON: %s", json));
   dataDictionary.SetDataItem("ASAICASHIN_TRANSACTION", json);
   WriteJournal("CoindDispensing Info: " + json);
 }

 /**
  * Always denominates first with algorithm 3, and without dispensePhysically that result is
  * returned. Otherwise a successful breakdown is followed by Dispense with algorithm 3, and a
  * failed one by Dispense with algorithm 4.
  */
 private short DispenseByDenomination(int amountToDispense, boolean dispensePhysically) {
   short rc = RC_OK;
   trc.traceEntry(251, String.format("ASAIDispenserStep - DispenseByDen , AmountToDisp {%s}  dispensePhisically {%s} ", amountToDispense, dispensePhysically));
   PCHAR currency = new PCHAR(CURRENCY);
   LONG amount = new LONG(amountToDispense);
   CCCDMDENOMINATEDATA denominate = new CCCDMDENOMINATEDATA();
   for (int i = 0; i < 12; i++) {
     denominate.aulCassetteValue[i].set(0);
   }
   USHORT algorithm = new USHORT(3);

   rc = fw.Denominate(currency, amount, denominate, algorithm);
   WriteJournal(String.format("Cash Dispenser Denominate %s", rc));
   if(dispensePhysically == true) {
     if (rc == RC_OK) {
       // The breakdown Denominate filled in is cleared before Dispense, so Dispense receives the
       // amount, the algorithm and an all-zero breakdown.
       for (int i = 0; i < 12; i++) {
         denominate.aulCassetteValue[i].set(0);
       }
       WriteJournal(String.format("Cash Dispenser Dispensing %s", amountToDispense));
        /*
         * Dispense retries once when the device returns -14
         */
       rc = Dispense(currency, amount, denominate, algorithm);
       WriteJournal(String.format("Cash Dispenser Dispensing Result:{%s}", rc));
       trc.traceEntry(251,"ASAIDispenserStep - Completing DispenseByDenomination with Algorithm:" + algorithm.get() + " ret:",rc);
       return rc;
     }
     /*
      * Denominate failed: dispense with algorithm 4
      */
     algorithm = new USHORT(4);
     for (int i = 0; i < 12; i++) {
       denominate.aulCassetteValue[i].set(0);
     }
     WriteJournal(String.format("Dispensing %s", amountToDispense));
     /*
      * Dispense retries once when the device returns -14
      */
     rc = Dispense(currency, amount, denominate, algorithm);
     WriteJournal(String.format("Dispensing Result:{%s}", rc));
     trc.traceEntry(251,"ASAIDispenserStep - Completing CDM.DispenseByDenomination with Algorithm:" + algorithm.get() + " ret:", rc);
     return rc;
   }
   /*
    * Only get denominations
    * when dispensePhysically is false
    */
   return rc;
 }
 /**
  * On -14, RejectCommand already runs ADRS and a hardware reset and the explicit calls repeat
  * them, so the device goes through reject, ADRS, reset, ADRS, reset before the single second
  * attempt. The breakdown the device reports is logged after whichever attempt ran last.
  */
 private short Dispense(PCHAR currency, LONG amount, CCCDMDENOMINATEDATA denominate, USHORT algorithm) {
   short rc = fw.Dispense(currency, amount, denominate, algorithm);
   if (rc == -14) { // Reject, recover and reset the device, then try once more
     RejectCommand();
     ADRS();
     Reset();
     //  Second Attemp
     rc = fw.Dispense(currency, amount, denominate, algorithm);
   }
   LogDispensedValues(denominate);
   return rc;
 }

 /**
  * Dispenses the cent amount from the hoppers with algorithm 3 and mix number 0, logs the
  * per-hopper counts the device writes back, and returns the device code.
  */
 private short DispenseByDenomination(int numberOfHoppers, int amountToDispense, COINOUTCASHUNIT cassInfo[]) {
   short rc = RC_OK;
   PULONG denominate = new PULONG(numberOfHoppers);
   try{
   	trc.traceEntry(251, "ASAIDispenserStep - DispenseByCoinDenomination");
   	COINOUTAMOUNT amount = new COINOUTAMOUNT();
   	amount.szCurrencyID = new PCHAR(CURRENCY);
   	amount.ulAmount = new ULONG(amountToDispense);
   	for(int i = 0; i < numberOfHoppers; i++) {
   		denominate.set(i, new ULONG(0));
   	}
   	USHORT algorithm = new USHORT(3);
   	USHORT mixNumber = new USHORT(0);
   	WriteJournal(String.format("Coin Dispenser Dispensing {%s}",amountToDispense), MSG400023);
   	rc = coinfw.Dispense(amount, denominate, algorithm, mixNumber);
   	WriteJournal(String.format("Coin Dispenser Dispensing Result {%s}",rc), MSG400023);
   	LogDispensedValues(numberOfHoppers, denominate);
   	return rc;
   }catch (Exception e) {
	   WriteJournal(String.format("DispenseByDenomination Exception {%s}",e.getMessage()), MSG400023);
  }
  return rc;
 }
 /**
  * Runs ADRS with retract false only when sDevice is non-zero; exceptions are journaled and
  * nothing is returned to the caller.
  */
 private void AttemptRecoverDevice() {
    try {
      
         WriteJournal("AttemptRecoverDevice -Detecting if the Bill Dispenser needs to be autorecovered..");
         //  Get Status of Device
         CCCDMSTATUS billDispStatus = new CCCDMSTATUS();
         WriteJournal("AttemptRecoverDevice -Intantiating CCCDMSTATUS Status");
         short ret = fw.GetStatus(billDispStatus, null);
         WriteJournal("AttemptRecoverDevice -Gettting  Status");
         ret = billDispStatus.sDevice.get();
         WriteJournal(String.format("AttemptRecoverDevice- Status of Bill Dispenser %s",ret));
         if (ret != 0)  {
             ULONG result = new ULONG(0);
             BOOL retract = new BOOL(false);
             WriteJournal("AttemptRecoverDevice- Calling ADRS Method");
             ret = fw.ADRS( billDispStatus, retract, result);  
             WriteJournal(String.format("AttemptRecoverDevice- Return of  ADRS Method %s",ret));
         }
         else {
             WriteJournal("AttemptRecoverDevice- Devie is OK and do not need to be autorecovered");
         }
    } catch(Exception ex) {
       WriteJournal(String.format("AttemptRecoverDevice- Exception %s",ex.getMessage()));
    }
 }

  /**
   * Presents the bills, reads the present status again and accepts only when usPresentState is 1,
   * the presented amount divided by 100 equals cashToPresent, and Present returned RC_OK or -48.
   * Example: cashToPresent 57 needs ulAmount 5700. Any mismatch triggers RejectCommand, which also
   * runs ADRS and a reset. The first status read and the capabilities are only journaled.
   */
  private short PresentCommand(int cashToPresent) {
   short rc = RC_NOK;
   fw.Open();
   // TIMEOUT names the Present return code that is accepted like RC_OK when the state and amount
   // match.
   final short TIMEOUT = -48;
   WriteJournal("Presenting ..");
   CCCDMPRESENTSTATUS presenter = new CCCDMPRESENTSTATUS();
   USHORT numberOfExtras = new USHORT();
   short pres = fw.GetPresentStatus(presenter, numberOfExtras);
   WriteJournal(String.format("Presenter Status Before Commanding Present: Return{%s} usPresentState {%s}", pres, presenter.usPresentState));
   USHORT timeout = new USHORT();
   // Present waits with the value 480 here, while PresentCommand(CCCDMCUINFO) passes 0.
   timeout.set(480);
   rc = fw.Present(timeout);
   WriteJournal(String.format("Presenting amount:{%s} Result:{%s}", cashToPresent, rc));
   /*
    * Get Capabilities
    */
   CCCDMCAPABILITIES_EX cap = new CCCDMCAPABILITIES_EX();
   short grc = fw.GetCapabilitiesEx(cap);
   WriteJournal(String.format("Dispenser Capabilities Result:{%s} bShutter {%s} bShutterControl {%s}", grc, cap.bShutter, cap.bShutterControl));
   pres = fw.GetPresentStatus(presenter, numberOfExtras);
   WriteJournal(String.format("Presenter Status: Return{%s} Amount {%s} usPresentState {%s}", pres, presenter.ulAmount.get() / 100, presenter.usPresentState));
   /*
    * Check presenter state and presented amount
    */
   if ((presenter.usPresentState.get() == 1) && (presenter.ulAmount.get() / 100 == cashToPresent) && (rc == RC_OK || rc == TIMEOUT)) {
      rc = RC_OK;
   } else {
     /*
      * In this case we must call
      * RejectCommand to set States of dispenser:
      */
     RejectCommand();
     rc = RC_NOK;
    }

   fw.Close();
   WriteJournal(String.format("Presenting Return {%s}", rc));
   return rc;
 }

 /**
  * Opens, retracts and closes; the Retract code is returned unchanged.
  */
 private short RetractCommand() {
   short rc = RC_OK;
   fw.Open();
   WriteJournal("Retracting..");
   rc = fw.Retract();
   WriteJournal(String.format("Retracting Result:{%s}", rc));
   fw.Close();
   return rc;
 }

 /**
  * Returns only the Reject code; the ADRS and reset that follow always run and their results are
  * only journaled. Each of the three steps opens and closes the device on its own.
  */
 private short RejectCommand() {
   short rc = RC_OK;
   fw.Open();
   WriteJournal("Rejecting..");
   rc = fw.Reject();
   WriteJournal(String.format("Rejecting Result:{%s}", rc));
   fw.Close();
   //  Do Auto Recovery:
   ADRS();
   //  Additional Resetting of device will be done:
   Reset();
   return rc;
 }

 /**
  * Recovery with retract true; AttemptRecoverDevice calls the same device method with false.
  */
 private short ADRS() {
   fw.Open();
   CCCDMSTATUS status = new CCCDMSTATUS();
   ULONG result = new ULONG();
   WriteJournal("Calling ADRS..");
   short rc = fw.ADRS(status, new BOOL(true), result);
   WriteJournal(String.format("ADRS code:{%s} result:{%s}", rc, result.get()));
   fw.Close();
   return rc;
 }

 private short Reset() {
   fw.Open();
   WriteJournal("Resetting Device...");
   short rc = fw.HardwareReset();
   WriteJournal(String.format("Resetting Result:{%s}", rc));
   fw.Close();
   return rc;
 }

 /**
  * Registers this step for CCCdmFW events just around Present with a timeout of 0, so onFrmEvent
  * can trace events raised during the call, and deregisters right after. Any non-zero code becomes
  * RC_NOK.
  */
 private short PresentCommand(CCCDMCUINFO cassInfo) {
   short rc = RC_OK;
   trc.traceEntry(251, "ASAIDispenserStep - Starting PresentCommand");
   /*
    * Present
    */
   WriteJournal("Presenting..");
   USHORT timeout = new USHORT();
   timeout.set(0);
   stepFramework.registerForEvents("CCCdmFW", this);
   rc = fw.Present(timeout);
   trc.traceEntry(251, String.format("ASAIDispenserStep - Completing PresentCommand: {%s}", rc));
   WriteJournal(String.format("Presenting Result:{%s}", rc));
   stepFramework.deregisterForEvents("CCCdmFW", this);
   if (rc != RC_OK) {
     rc = RC_NOK;
   }
   return rc;
 }

 /**
  * Takes a fresh hopper snapshot, counts each hopper's drop against the given before-array and
  * records the coins in the cash-in transaction. The Open code is returned; exceptions from
  * CreateCoinDispenserResponse pass to the caller.
  */
 private short PresentCommand(int numberOfHoppers, COINOUTCASHUNIT cassInfo[]) {
   short rc = RC_OK;
   rc = coinfw.Open();
   trc.traceEntry(251, String.format("PresentCommand - PresentCoinCommand. After Dispensing"));
   WriteJournal(String.format("Presenting Hoppers Info after dispensing "),MSG400023);
   /*
    * Getting info from hoppers and create
    * a vector
    */
   COINOUTCASHUNIT hopperInfoAfterDispensing[] = HoppersInfo(numberOfHoppers);
   //  Get Values to dispense
   WriteJournal(String.format("Calculating Coins Denominate "),MSG400023);
   PULONG denominate = CompareSnapshots(numberOfHoppers, cassInfo, hopperInfoAfterDispensing);
   LogDispensedValues(numberOfHoppers, denominate);
   //  Save info in transaction object
   CreateCoinDispenserResponse(numberOfHoppers, denominate);
   trc.traceEntry(251, String.format("PresentCommand - CreateCoinDispenserResponse: {%s}", rc));
   if(rc == RC_OK) {
     for(int i = 0; i < numberOfHoppers; i++) {
     }
   }
   coinfw.Close();
   return rc;
 }

 /**
  * Rebuilds the coin after-snapshot, diffs it with the snapshot stored in
  * ASAIDISPENSING_COINDISPCOUNTERS and records coins in the cash-in transaction. The return is the
  * ReadCashUnitInfo code; an exception is journaled and the latest code returned.
  */
 private short CoinDispenserCountersCommand() {
   short rc = RC_OK;
   try {
	    rc = coinfw.Open();
	    numberOfCashUnits = new USHORT(0);
	    rc = coinfw.ReadCashUnitInfo(numberOfCashUnits);
	    int numberOfHoppers =  numberOfCashUnits.get();
	    trc.traceEntry(251, String.format("CoinDispenser Counters Info after dispensing"));
	    WriteJournal(String.format("CoinDispenser Counters Info after dispensing "),MSG400023);
	    /*
	     * Getting info from hoppers and create
	     * a vector
	     */
	    COINOUTCASHUNIT hopperInfoAfterDispensing[] = HoppersInfo(numberOfHoppers);
	    WriteJournal(String.format("Calculating Coins Denominate "),MSG400023);
	    DispensingCounters afterDispensing = GetCoinDispensingCounters(numberOfHoppers, hopperInfoAfterDispensing);
	    PCHAR json = new PCHAR(5000);
	    dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COINDISPCOUNTERS), json, new ULONG(0));
	    // When this yields null, CompareCoinSnapshots returns zero counts and journals that there
	    // are no coins.
	    DispensingCounters beforeDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);
	    //  Get Values to dispense
	    PULONG denominate = CompareCoinSnapshots(numberOfHoppers, beforeDispensing, afterDispensing);
	    LogDispensedValues(numberOfHoppers, denominate);
	    //  Save info in transaction object
	    CreateCoinDispenserResponse(numberOfHoppers, denominate);
	    coinfw.Close();
	   }
   catch (Exception ex) 
   {
	     WriteJournal(String.format("CoinDispenserCountersCommand Exception %s ",ex.getMessage()));
   }
   return rc;
 }

 /**
  * Journals the transport, last present result and present state, then diffs fresh counters
  * against both stored snapshots and records the larger count per slot as bills in the cash-in
  * transaction. Errors are journaled and RC_OK is always returned, so counting never fails a step.
  */
 private short CashDispenserCountersCommand() {
   short rc = RC_OK;
   try
   {
       rc = fw.Open();
       /*
        * Dispenser State Info
        *
        */
       CCCDMSTATUS devStatus = new CCCDMSTATUS();
       rc = fw.GetStatus(devStatus, null);
       WriteJournal(String.format("usTransportWay {%s}", devStatus.usTransportWay.get()));
       /*
        * Result of the last presentation:
        */
       short present = fw.GetPresentResult();
       WriteJournal(String.format("Status of Last Presentation {%s}", present));
       /*
        * Get present Status:
        */
       CCCDMPRESENTSTATUS presenter = new CCCDMPRESENTSTATUS();
       USHORT numberOfExtras = new USHORT();
       short pres = fw.GetPresentStatus(presenter, numberOfExtras);
       WriteJournal(String.format("Presenter Status: Return{%s} Amount {%s} usPresentState {%s}", pres, presenter.ulAmount.get() / 100, presenter.usPresentState));
       // States 1, 2 and 3 only select the journal text; none of them changes the counts recorded
       // below.
       if (presenter.usPresentState.get() == 1) {
         WriteJournal(String.format("Amount {%s}  was presented ", presenter.ulAmount.get() / 100));
       }
       if (presenter.usPresentState.get() == 2) {
         WriteJournal(String.format("Amount {%s}  NOT was presented ", presenter.ulAmount.get() / 100));
       }
       if (presenter.usPresentState.get() == 3) {
         WriteJournal("It is not known if the customer had access to the items");
       }
       /*
        * GetCassette info after dispensing:
        */
       CCCDMCUINFO cassInfo = new CCCDMCUINFO();
       rc = fw.GetCUInfo(cassInfo);
       WriteJournal(String.format("CashDispenser Counters after dispensing: {%s}", rc));
       LogCashUnit(cassInfo);
       CCCDMCASHUNIT_EX[] aCassInfoExt = CassetteExtendedInfo();
       LogCashUnitEx(aCassInfoExt);
       DispensingCounters afterDispensing = GetDispensingCounters(cassInfo);
       DispensingCounters afterExtDispensing = GetDispensingCounters(aCassInfoExt);
       PCHAR json = new PCHAR(3000);

       dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COUNTERS), json, new ULONG(0));
       trc.traceEntry(250, String.format("ASAIDispenserStep - GETDISPCOUNTERSAFTERDISPENSING: Property: {%s}", json.getString()));
       DispensingCounters beforeDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);

       dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COUNTERS2), json, new ULONG(0));
       trc.traceEntry(250, String.format("ASAIDispenserStep - GETDISPCOUNTER2SAFTERDISPENSING: Property: {%s}", json.getString()));
       DispensingCounters beforeExtDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);

       WriteJournal(String.format("Calculating Bills Denominate "));
       CCCDMDENOMINATEDATA denominate = CompareSnapshots(beforeDispensing, afterDispensing);
       LogDispensedValues(denominate);
       CCCDMDENOMINATEDATA denominate2 = CompareSnapshots(beforeExtDispensing, afterExtDispensing, true);
       WriteJournal(String.format("Choosing Denominate "));
       denominate = ChooseDenominate(denominate, denominate2);
       LogDispensedValues(denominate);
       // Uses the cached cash-in JSON, which GetTotalAndTrnTypeFromDataDict refreshed at the start
       // of the same process call before either caller of this method runs.
       CreateBillDispensingResponse(cassInfo, denominate);
       fw.Close();
       WriteJournal(String.format("CashDispenser Counters END: {%s}", rc));
    }
   catch (Exception ex) {
	     WriteJournal(String.format("CashDispenserCountersCommand Exception %s ",ex.getMessage()));
   }
   return RC_OK;
 }

 /**
  * E-check counterpart without a try block, so an exception passes to process. The return is the
  * GetCUInfo code, and the bills go into the e-check transaction.
  */
 private short EcheckDispenserCountersCommand() {
    short rc = RC_OK;
    rc = fw.Open();
    CCCDMCUINFO cassInfo = new CCCDMCUINFO();
    rc = fw.GetCUInfo(cassInfo);
    WriteJournal(String.format("EcheckDispenser Counters after dispensing "));
    LogCashUnit(cassInfo);
    CCCDMCASHUNIT_EX[] aCassInfoExt = CassetteExtendedInfo();
    LogCashUnitEx(aCassInfoExt);
    DispensingCounters afterDispensing = GetDispensingCounters(cassInfo);
    DispensingCounters afterExtDispensing = GetDispensingCounters(aCassInfoExt);
    PCHAR json = new PCHAR(5000);

    dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COUNTERS), json, new ULONG(0));
    trc.traceEntry(250, String.format("ASAIDispenserStep - GETDISPCOUNTERSAFTERDISPENSING: Property: {%s}", json.getString()));
    DispensingCounters beforeDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);

    dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COUNTERS2), json, new ULONG(0));
    trc.traceEntry(250, String.format("ASAIDispenserStep - GETDISPCOUNTER2SAFTERDISPENSING: Property: {%s}", json.getString()));
    DispensingCounters beforeExtDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);

    WriteJournal(String.format("Calculating Bills Denominate "));
    CCCDMDENOMINATEDATA denominate = CompareSnapshots(beforeDispensing, afterDispensing);
    LogDispensedValues(denominate);
    CCCDMDENOMINATEDATA denominate2 = CompareSnapshots(beforeExtDispensing, afterExtDispensing, true);
    WriteJournal(String.format("Choosing Denominate "));
    denominate = ChooseDenominate(denominate, denominate2);
    LogDispensedValues(denominate);
    CreateBillDispensingResponseOnECheckTransaction(cassInfo, denominate);
    fw.Close();
    return rc;
  }

 /**
  * Cash-advance counterpart, also without a try block, recording into the cash-advance transaction
  * and returning the GetCUInfo code.
  */
 private short CashAdvDispenserCountersCommand() {
	    short rc = RC_OK;
	    rc = fw.Open();
	    CCCDMCUINFO cassInfo = new CCCDMCUINFO();
	    rc = fw.GetCUInfo(cassInfo);
	    WriteJournal(String.format("QuickAdvanced Dispenser Counters after dispensing "));
	    LogCashUnit(cassInfo);
	    CCCDMCASHUNIT_EX[] aCassInfoExt = CassetteExtendedInfo();
	    LogCashUnitEx(aCassInfoExt);
	    DispensingCounters afterDispensing = GetDispensingCounters(cassInfo);
	    DispensingCounters afterExtDispensing = GetDispensingCounters(aCassInfoExt);
	    PCHAR json = new PCHAR(5000);
	    dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COUNTERS), json, new ULONG(0));
	    trc.traceEntry(250, String.format("ASAIDispenserStep - GETDISPCOUNTERSAFTERDISPENSING: Property: {%s}", json.getString()));
	    DispensingCounters beforeDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);
	    dataDictionary.GetDataItem(new PCHAR(ASAIDISPENSING_PROP_COUNTERS2), json, new ULONG(0));
	    trc.traceEntry(250, String.format("ASAIDispenserStep - GETDISPCOUNTER2SAFTERDISPENSING: Property: {%s}", json.getString()));
	    DispensingCounters beforeExtDispensing = (DispensingCounters)Translator.DeserializeJSON(json.getString(), DispensingCounters.class);
	    WriteJournal(String.format("Calculating Bills Denominate "));
	    CCCDMDENOMINATEDATA denominate = CompareSnapshots(beforeDispensing, afterDispensing);
	    LogDispensedValues(denominate);
	    CCCDMDENOMINATEDATA denominate2 = CompareSnapshots(beforeExtDispensing, afterExtDispensing, true);
	    WriteJournal(String.format("Choosing Denominate "));
	    denominate = ChooseDenominate(denominate, denominate2);
	    LogDispensedValues(denominate);
	    CreateBillDispensingResponseOnCATransaction(cassInfo, denominate);
	    fw.Close();
	    return rc;
	  }

  /**
   * Always records all twelve slots in order, which CompareSnapshots relies on when it reads
   * entries 0 to 11.
   */
  private DispensingCounters GetDispensingCounters(CCCDMCUINFO cassInfo) {
    String msg = "Bill Disp. Counters:\n";
    DispensingCounters disp = new DispensingCounters();
    for (int i = 0; i < 12 ; i++) {
      CCCDMCUDATA cassette = cassInfo.Cassette[i];
      DispensingCounters.CassCounter cass = disp.new CassCounter();
      cass.cassType = cassette.usType.get();
      cass.totalDispensed = cassette.ulCurrentTotalDispensed.get();
      cass.totalDispensedToCustomers = cassette.ulCurrentTotalDispensedToCustomers.get();
      cass.totalRemainingInCassette = cassette.ulCurrentTotalRemainingInCassette.get();
      cass.values = cassette.ulValues.get();
      disp.items.add(cass);
      msg += "\t";
      msg += String.format(" Bill %s  Value %s TotInCass %s\n", i, cass.values, cass.totalRemainingInCassette);
    }
    WriteJournal(msg);
    return disp;
  }

  /**
   * One entry per extended unit: dispensed count, presented count and current count fill the
   * dispensed, dispensed-to-customers and remaining fields, so the extended diff counts presented
   * notes as notes given out.
   */
  private DispensingCounters GetDispensingCounters(CCCDMCASHUNIT_EX[] cassInfo) {
    String msg = "Bill Disp. Ext.:\n";
    DispensingCounters disp = new DispensingCounters();
    for (int i = 0; i < cassInfo.length; i++) {
      CCCDMCASHUNIT_EX cassette = cassInfo[i];
      DispensingCounters.CassCounter cass = disp.new CassCounter();
      cass.cassType = cassette.usType.get();
      cass.totalDispensed = cassette.ulDispensedCount.get();
      cass.totalDispensedToCustomers = cassette.ulPresentedCount.get();
      cass.totalRemainingInCassette = cassette.ulCount.get();
      cass.values = cassette.ulValues.get();
      disp.items.add(cass);
      msg += String.format(" Counters: Bill Ext %s  Value %s TotInCass %s\n", i, cass.values, cass.totalRemainingInCassette);
    }
    return disp;
  }

  /**
   * The dispensed fields are set to 0; CompareCoinSnapshots uses only the remaining count, type
   * and value.
   */
  private DispensingCounters GetCoinDispensingCounters(int numberOfHoppers, COINOUTCASHUNIT[] hoppersInfo) {
    String msg = "Coin Counters\n";
    DispensingCounters disp = new DispensingCounters();
    for (int i = 0; i < numberOfHoppers; i++) {
      COINOUTCASHUNIT hopper = hoppersInfo[i];
      DispensingCounters.CassCounter cass = disp.new CassCounter();
        cass.cassType = hopper.usType.get();
        cass.totalDispensed = 0;
        cass.totalDispensedToCustomers = 0;
        cass.totalRemainingInCassette = hopper.ulCount.get();
        cass.values = hopper.ulValues.get();
        disp.items.add(cass);
        msg += String.format(" Hopper %s  Value %s TotInHopper %s", i, cass.values, cass.totalRemainingInCassette);
        msg +=  "\n";
    }
    WriteJournal(msg);
    return disp;
  }

  /**
   * Per slot, keeps the larger of the two counts. Example: 3 from the standard counters and 2 from
   * the extended ones gives 3; equal counts give that count.
   */
  private CCCDMDENOMINATEDATA ChooseDenominate(CCCDMDENOMINATEDATA denominate1, CCCDMDENOMINATEDATA denominate2) {
    CCCDMDENOMINATEDATA denominate = new CCCDMDENOMINATEDATA();
    String msg = "Choose:\n";
    for(int i = 0; i < 12; i++) {
     denominate.aulCassetteValue[i].set(0);
     String s = String.format(" %s Denominate1 %s  Denominate2 %s",i, denominate1.aulCassetteValue[i].get(), denominate2.aulCassetteValue[i].get());
     msg +=  "\t";
      msg += s;
      msg +=  "\n";
      if (denominate1.aulCassetteValue[i].get() != denominate2.aulCassetteValue[i].get()) {
         if (denominate1.aulCassetteValue[i].get() > denominate2.aulCassetteValue[i].get()) {
           denominate.aulCassetteValue[i].set(denominate1.aulCassetteValue[i].get());
         } else {
           denominate.aulCassetteValue[i].set(denominate2.aulCassetteValue[i].get());
         }
      } else {
       denominate.aulCassetteValue[i].set(denominate1.aulCassetteValue[i].get());
      }
    }
    WriteJournal(msg);
    return denominate;
  }

 /**
  * For each type-3 unit the notes given out are the change in totalDispensedToCustomers, for
  * example 100 before and 103 after gives 3. Counts are packed into consecutive slots in the order
  * type-3 units appear, so slot k is the k-th such unit. Types 2 and 5 only add journal lines.
  * Both snapshots need at least twelve entries.
  */
 private CCCDMDENOMINATEDATA CompareSnapshots(DispensingCounters cassInfoBeforeDispensing, DispensingCounters cassInfoAfterDispensing) {
   CCCDMDENOMINATEDATA denominate = new CCCDMDENOMINATEDATA();
   trc.traceEntry(251, String.format("ASAIDispenserStep - CompareSnapshots"));
   for(int i = 0; i < 12; i++) {
     //  Initialize Denominate Value
     denominate.aulCassetteValue[i].set(0);
   }
   int index = 0;
   String msg = "CompareSnapshots:\n";
   for(int i = 0; i < 12; i++) {
      DispensingCounters.CassCounter cassBeforeDispensing = cassInfoBeforeDispensing.items.get(i);
      DispensingCounters.CassCounter cassAfterDispensing = cassInfoAfterDispensing.items.get(i);
      msg +=  "\t";
      msg += String.format("Before %s Den: %s TotDisp: %s TotDispToCust:%s TotInCass:%s",i,cassBeforeDispensing.values,
    		              cassBeforeDispensing.totalDispensed,cassBeforeDispensing.totalDispensedToCustomers,
    		              cassBeforeDispensing.totalRemainingInCassette);
      msg += "\n";
      msg +=  "\t";
      msg += String.format("After %s Den: %s TotDisp: %s TotDispToCust:%s TotInCass:%s",i,cassAfterDispensing.values,
    		              cassAfterDispensing.totalDispensed,cassAfterDispensing.totalDispensedToCustomers,
                          cassAfterDispensing.totalRemainingInCassette);
      msg += "\n";
      int cassType = cassBeforeDispensing.cassType;
      if (cassType == 2) {
        //  Reject Cass. To detect customer take the bills:
        long diverted = cassAfterDispensing.totalRemainingInCassette - cassBeforeDispensing.totalRemainingInCassette;
        if (diverted != 0) {
          msg += String.format("\nReject Cass index: %s  Diverted: %s",i, diverted);
          msg += "\n";
          msg += "\n";
        }
      }
      if (cassType == 5) {
        //  Retract Cass. To detect customer take the bills:
        long retracted = cassAfterDispensing.totalRemainingInCassette - cassBeforeDispensing.totalRemainingInCassette;
        if (retracted != 0) {
          msg += String.format("\nRetract Cass index: %s  Retracted: %s", i, retracted);
          msg += "\n";
          msg += "\n";
        }
      }
      if (cassType == 3) {
        long dispensed =  cassAfterDispensing.totalDispensedToCustomers - cassBeforeDispensing.totalDispensedToCustomers;
        // diverted is the change in totalDispensed minus the notes given out, and it appears only
        // in the journal.
        long diverted = cassAfterDispensing.totalDispensed - cassBeforeDispensing.totalDispensed;
        //  For good logging purposes:
        diverted = diverted  -  dispensed;
        //----------------------------------------------------
        //  Value to be used for dispensing:
        //----------------------------------------------------
        denominate.aulCassetteValue[index].set(dispensed);
        msg += String.format("\nDispensed index: %s Den: %s Dispensed: %s Div/Ret: %s",i,cassAfterDispensing.values,dispensed,diverted);
        msg += "\n";
        msg += "\n";
        index++;
      }
    }
    //----------------------------------------------------------------
    // Log Comparing  Snapshot:
    //----------------------------------------------------------------
    WriteJournal(msg);
    return denominate;
  }

  /**
   * Same packing as the fixed-size version, but it iterates over every entry of the
   * before-snapshot, so the after-snapshot must have at least as many entries. With ext true the
   * journal text is dropped; every call in this class passes true.
   */
  private CCCDMDENOMINATEDATA CompareSnapshots(DispensingCounters cassInfoBeforeDispensing, DispensingCounters cassInfoAfterDispensing, boolean ext) {
    CCCDMDENOMINATEDATA denominate = new CCCDMDENOMINATEDATA();
    for(int i = 0; i < 12; i++) {
     //  Initialize Denominate Value
     denominate.aulCassetteValue[i].set(0);
     }
   int index = 0;
   String msg = "CompareSnapshots:\n";
   for(int i = 0; i < cassInfoBeforeDispensing.items.size(); i++) {
      DispensingCounters.CassCounter cassBeforeDispensing = cassInfoBeforeDispensing.items.get(i);
      DispensingCounters.CassCounter cassAfterDispensing = cassInfoAfterDispensing.items.get(i);
      msg +=  " \t";
      msg += String.format("Before %s Den: %s TotDisp: %s TotDispToCust:%s TotInCass:%s",i,cassBeforeDispensing.values,
                           cassBeforeDispensing.totalDispensed,cassBeforeDispensing.totalDispensedToCustomers,
                           cassBeforeDispensing.totalRemainingInCassette);
     msg += "\n";
     msg +=  " \t";
     msg += String.format("After %s Den: %s TotDisp: %s TotDispToCust:%s TotInCass:%s",i,cassAfterDispensing.values,
                          cassAfterDispensing.totalDispensed,cassAfterDispensing.totalDispensedToCustomers,
                          cassAfterDispensing.totalRemainingInCassette);
     msg += "\n";
     int cassType = cassBeforeDispensing.cassType;
     if (cassType == 2) {
       //  Reject Cassette. To detect customer take the bills:
       long diverted = cassAfterDispensing.totalRemainingInCassette - cassBeforeDispensing.totalRemainingInCassette;
       if (diverted != 0) {
         msg += String.format("\tReject Cass index: %s  Diverted: %s",i, diverted);
         msg += "\n";
         msg += "\n";
       }
     }
     if (cassType == 5) {
       //  Retract Cass. To detect customer take the bills:
       long retracted = cassAfterDispensing.totalRemainingInCassette - cassBeforeDispensing.totalRemainingInCassette;
       if (retracted != 0) {
         msg += String.format("Retract Cass index: %s  Retracted: %s", i, retracted);
         msg += "\n";
         msg += "\n";
       }
     }
     if (cassType == 3) {
       long dispensed =  cassAfterDispensing.totalDispensedToCustomers - cassBeforeDispensing.totalDispensedToCustomers;
       long diverted = cassAfterDispensing.totalDispensed - cassBeforeDispensing.totalDispensed;
       //  For good logging purposes:
       diverted = diverted  -  dispensed;
       //----------------------------------------------------
       //  Value to be used for dispensing:
       //----------------------------------------------------
       denominate.aulCassetteValue[index].set(dispensed);
       msg += String.format("\tDispensed index: %s Denom: %s Dispensed: %s Div/Ret: %s",i,cassAfterDispensing.values,dispensed,diverted);
       msg += "\n";
       msg += "\n";
       index++;
     }
   }
   if (!ext) {
     WriteJournal(msg);
   }
   return denominate;
 }

 /**
  * Computes coins per hopper as remaining before minus remaining after, for type-4 hoppers only;
  * other hoppers stay 0. Example: 40 before and 37 after gives 3. A null before-snapshot returns
  * all zeros with a journal note, and an exception returns the counts filled so far.
  */
 private PULONG CompareCoinSnapshots(int numberOfHoppers, DispensingCounters hopperInfoBeforeDispensing, DispensingCounters hopperInfoAfterDispensing) {
   PULONG denominate = new PULONG(numberOfHoppers);
   trc.traceEntry(251, String.format("ASAIDispenserStep - CompareCoinSnapshots"));
   /*
        * Initialize Denominate Value:
        */
   for(int i = 0; i < numberOfHoppers; i++) {
     denominate.set(i, new ULONG(0));
   }
   try {
       if (hopperInfoBeforeDispensing != null) {
	     // items.get(i) needs both snapshots to hold at least numberOfHoppers entries; otherwise
	     // the catch below returns the counts computed up to that hopper.
	     for(int i = 0; i < numberOfHoppers; i++) {
		       DispensingCounters.CassCounter cassBeforeDispensing = hopperInfoBeforeDispensing.items.get(i);
		       DispensingCounters.CassCounter cassAfterDispensing = hopperInfoAfterDispensing.items.get(i);
		       String msg = String.format("CompareCoinSnapshots Before %s Denom: %s  TotalInHopper:%s",i,cassBeforeDispensing.values,cassBeforeDispensing.totalRemainingInCassette);
		       WriteJournal(msg);
		       msg = String.format("CompareCoinSnapshots After %s Denom: %s  TotalInHopper:%s", i, cassAfterDispensing.values, cassAfterDispensing.totalRemainingInCassette);
		       WriteJournal(msg);
		       int cassType = cassBeforeDispensing.cassType;
		       if (cassType == 4) {
		           long dispensed =  cassBeforeDispensing.totalRemainingInCassette - cassAfterDispensing.totalRemainingInCassette;
		           denominate.set(i, new ULONG(dispensed));
		           WriteJournal(String.format("Dispensed index: %s Denom: %s Dispensed: %s ", i, cassAfterDispensing.values, dispensed));
		         }
		   }
		   return denominate;
     } else {
	     WriteJournal(String.format(" This transaction has no coins to dispense"));
     }
   } catch(Exception ex) {
     WriteJournal(String.format(" ERROR COMPARING SNAPSHOT %s",ex.getMessage()));
   }
   return denominate;
 }

 /**
  * Bill diff on raw CCCDMCUINFO data; unlike the DispensingCounters versions, the count for
  * cassette i goes into slot i-1 rather than into the next free slot.
  */
 private CCCDMDENOMINATEDATA CompareSnapshots(CCCDMCUINFO cassInfoBeforeDispensing, CCCDMCUINFO cassInfoAfterDispensing) {
   CCCDMDENOMINATEDATA denominate = new CCCDMDENOMINATEDATA();
   trc.traceEntry(251, String.format("ASAIDispenserStep - CompareSnapshots"));
   /*
        * Initialize Denominate Value:
        */
   for(int i = 0; i < 12; i++) {
     denominate.aulCassetteValue[i].set(0);
   }
   for(int i = 0; i < 12; i++) {
     //===========================================================
     // Get Cassette's information before dispensing
     //===========================================================
     CCCDMCUDATA cassBeforeDispensing = cassInfoBeforeDispensing.Cassette[i];
     //===========================================================
     // Get Cassette's information after dispensing
     //===========================================================
     CCCDMCUDATA cassAfterDispensing = cassInfoAfterDispensing.Cassette[i];

     String msg = String.format("CompareSnapshots Before %s Denom: %s TotalDisp: %s TotalDispToCust:%s TotalInCass:%s",i,cassBeforeDispensing.ulValues,
                              cassBeforeDispensing.ulCurrentTotalDispensed, 
    		          cassBeforeDispensing.ulCurrentTotalDispensedToCustomers,
                              cassBeforeDispensing.ulCurrentTotalRemainingInCassette);
     WriteJournal(msg);
     msg = String.format("CompareSnapshots After %s Denom: %s TotalDisp: %s TotalDispToCust:%s TotalInCass:%s",i,cassAfterDispensing.ulValues,
    		          cassAfterDispensing.ulCurrentTotalDispensed,
    		          cassAfterDispensing.ulCurrentTotalDispensedToCustomers,
    		          cassAfterDispensing.ulCurrentTotalRemainingInCassette);
     WriteJournal(msg);
     int cassType = cassBeforeDispensing.usType.get();
     if (cassType == 2) {
       //---------------------------------------------------------------------
       //  Reject Cassette. To detect customer take the bills:
       //---------------------------------------------------------------------
       long diverted = cassAfterDispensing.ulCurrentTotalRemainingInCassette.get() - cassBeforeDispensing.ulCurrentTotalRemainingInCassette.get();
       if (diverted != 0) {
         WriteJournal(String.format("Reject Cassette index: %s  Diverted: %s", i, diverted));
       }
     }
     if (cassType == 5) {
       //---------------------------------------------------------------------
       //  Retract Cassette. To detect customer take the bills:
       //---------------------------------------------------------------------
       long retracted = cassAfterDispensing.ulCurrentTotalRemainingInCassette.get() - cassBeforeDispensing.ulCurrentTotalRemainingInCassette.get();
       if (retracted != 0) {
         WriteJournal(String.format("Retract Cassette index: %s  Retracted: %s", i, retracted));
       }
     }
     if (cassType == 3) {
       long dispensed =  cassAfterDispensing.ulCurrentTotalDispensedToCustomers.get() - cassBeforeDispensing.ulCurrentTotalDispensedToCustomers.get();
       long diverted = cassAfterDispensing.ulCurrentTotalDispensed.get() - cassBeforeDispensing.ulCurrentTotalDispensed.get();
       //  For good logging purposes:
       diverted = diverted  -  dispensed;

       //----------------------------------------------------
       //  Value to be used for dispensing:
       //----------------------------------------------------

       denominate.aulCassetteValue[i-1].set(dispensed);
       WriteJournal(String.format("Dispensed index: %s Denom: %s Dispensed: %s Diverted/Retracted: %s", i, cassAfterDispensing.ulValues.get(), dispensed, diverted));
       }
     }
     return denominate;
   }

   /**
    * Coin diff on raw hopper arrays; every hopper is counted regardless of its type, as ulCount
    * before minus ulCount after.
    */
   private PULONG CompareSnapshots(int numberOfHoppers, COINOUTCASHUNIT hopperInfoBeforeDispensing[], COINOUTCASHUNIT hopperInfoAfterDispensing[]) {
     PULONG denominate = new PULONG(numberOfHoppers);
     trc.traceEntry(251, String.format("ASAIDispenserStep - CompareCoinSnapshots"));
     /*
        * Initialize Denominate Value:
        */
     for(int i = 0; i < numberOfHoppers; i++) {
       denominate.set(i, new ULONG(0));
     }
     for(int i = 0; i < numberOfHoppers; i++) {
       //===========================================================
       // Get Hopper's information before dispensing
       //===========================================================
       long coinsBeforeDispensing = hopperInfoBeforeDispensing[i].ulCount.get();
       //===========================================================
       // Get Hopper's information after dispensing
       //===========================================================
       long coinsAfterDispensing = hopperInfoAfterDispensing[i].ulCount.get();
       String msg = String.format("ComparCoinSnapshots Before %s Denom: %s TotalInHopper:%s", i, hopperInfoBeforeDispensing[i].ulValues.get(), hopperInfoBeforeDispensing[i].ulCount.get());
       WriteJournal(msg);
       msg = String.format("ComparCoinSnapshots After %s Denom: %s TotalInHopper:%s", i, hopperInfoAfterDispensing[i].ulValues.get(), hopperInfoAfterDispensing[i].ulCount.get());
       WriteJournal(msg);
       long dispensed =  coinsBeforeDispensing - coinsAfterDispensing;
       denominate.set(i, new ULONG(dispensed));
       WriteJournal(String.format("Dispensed index: %s Denom: %s Dispensed: %s ", i, hopperInfoBeforeDispensing[i].ulValues.get(), dispensed));
     }
     return denominate;
   }

   /**
    * Journals all twelve slots, zeros included, as one message.
    */
   private void LogDispensedValues(CCCDMDENOMINATEDATA dispensedValues ) {
    String msg = "Log Dispensed Values:\n";
    for(int i = 0; i < 12; i++) {
     msg +=  "\t";
     msg += " DENOMINATEDATA.aulCassetteValue["+i+"]:"+dispensedValues.aulCassetteValue[i].get();
     msg += "\n";
    }
   WriteJournal(msg);
  }

  private void LogDispensedValues(int numberOfHoppers, PULONG dispensedValues) {
     String msg = "LogCoinDenominateData:\n";
     for(int i = 0; i < numberOfHoppers; i++) {
       msg +=  "\t";
       msg += " PULONG.["+i+"]:"+dispensedValues.get(i).get();
       msg += "\n";
     }
    WriteJournal(msg);
  }

  private void LogDevStatus(CCCDMSTATUS devStatus) {
    String msg = String.format("LogDevStatus-CCCDMSTATUS: \n\tsDevice {%s} sSafeDoor {%s} usCashTray {%s} usRetractAct {%s} usShutter {%s} usTransportWay {%s}",devStatus.sDevice.get(), devStatus.sSafeDoor.get(), devStatus.usCashTray.get(), devStatus.usRetractAct.get(), devStatus.usShutter.get(), devStatus.usTransportWay.get());
    WriteJournal(msg);
  }

  private void LogDevStatus(short rc, COINOUTSYSTEMSTATUS devStatus) {
    String msg = String.format("LogDevStatus-COINOUTSYSTEMSTATUS: Return COIN.GetSystemStatus:  {%s} Device {%s} Dispenser {%s} usIntermediateStacker {%s} usNumberOfExtras {%s} OutputPosition {%s}  SafeDoor {%s} Shutter {%s} Transport {%s} ", rc, devStatus.usDevice.get(), devStatus.usDispenser.get(), devStatus.usIntermediateStacker.get(), devStatus.usNumberOfExtras.get(), devStatus.usOutputPosition.get(), devStatus.usSafeDoor.get(), devStatus.usShutter.get(), devStatus.usTransport.get());
    WriteJournal(msg);
  }

  /*
   * LogCashUnit
   */
  private void LogCashUnit(CCCDMCUINFO cassInfo) {
    String journalmsg = "LogCashUnit: \n";
    for(int i = 0; i < 12; i++) {
    	CCCDMCUDATA cassette = cassInfo.Cassette[i];
      int cassType = cassette.usType.get();
      if (cassType == 2 || cassType == 5 || cassType == 3) {
        String s = "\tCCCDMCUINFO.CCCDMCUDATA[%s]: PhysPosName {%s} UnitID {%s} bLowInd {%s} bStat {%s} TotDispensedToCustomers {%s} TotRemainingInCassette {%s} InitialTotInCassette {%s} Values {%s} Number {%s} NumPhysCUs {%s} Status {%s}  Type {%s}";
        // The value shown under TotDispensedToCustomers is taken from ulCurrentTotalDispensed;
        // only units of type 2, 5 and 3 appear in this log.
        journalmsg += String.format(s, i,cassette.achPhysicalPositionName.getString(),
                                         cassette.achUnitID.getString(),
                                         cassette.bLowIndicator.get(),
                                         cassette.bStatus.get(),
                                         cassette.ulCurrentTotalDispensed.get(),
                                         cassette.ulCurrentTotalRemainingInCassette.get(),
                                         cassette.ulInitialTotalInCassette.get(),
                                         cassette.ulValues.get(),
                                         cassette.usNumber.get(),
                                         cassette.usNumPhysicalCUs.get(),
                                         cassette.usStatus.get(),
                                         cassette.usType.get());
        journalmsg +=  "\n";
      }
     }
    WriteJournal(journalmsg);
  }

  /*
   * LogCashUnit Extended
   */
  private CCCDMCASHUNIT_EX[] CassetteExtendedInfo() {
     // Reads the extended unit count, then each unit by index into an array of that size. Return
     // codes are not checked; if a read throws, the exception is journaled and the array is
     // returned with the unread entries still null.
     USHORT usNumCashUnits = new USHORT();
     short rc = fw.ReadCashUnitInfoEx(usNumCashUnits);
     CCCDMCASHUNIT_EX aCashInfoEx[] = new CCCDMCASHUNIT_EX[usNumCashUnits.get()];
      try {
           for (int i = 0; i < usNumCashUnits.get(); i++) {
		        USHORT unit = new USHORT(i);
                CCCDMCASHUNIT_EX cashInfoEx = new CCCDMCASHUNIT_EX();
                rc = fw.GetCashUnitInfoEx(unit, cashInfoEx);
                aCashInfoEx[i] = cashInfoEx;
           }
            return aCashInfoEx;
           } catch (Exception e) {
           String msg = String.format("LogCashUnitEx: Exception: %s", e.getMessage());
           WriteJournal(msg);
       }
     return aCashInfoEx;
  }

  /**
   * Journals every extended unit, whatever its type, in the order CassetteExtendedInfo returned
   * them.
   */
  private void LogCashUnitEx(CCCDMCASHUNIT_EX[] aCassInfoExt) {
    String msg = String.format("LogCashUnitEx");
    trc.traceEntry(251, msg);
    String journalmsg = "LogCashUnitEx:";
    journalmsg +=  "\n";
    for(int i = 0; i < aCassInfoExt.length; i++) {
      CCCDMCASHUNIT_EX cashInfoEx = aCassInfoExt[i];
		  String s = " Unit [%s] UnitID {%s} CashInCount {%s} Count {%s} DispensedCount {%s} InitialCount {%s} PresentedCount {%s} RejectCount {%s} RetractedCount {%s} Values {%s} usNumPhysicalCUs {%s} usStat {%s} usType {%s}";
		  journalmsg += String.format(s,i, cashInfoEx.szUnitID.getString(),
                                      cashInfoEx.ulCashInCount.get(),
		                              cashInfoEx.ulCount.get(),
                                      cashInfoEx.ulDispensedCount.get(),
                                      cashInfoEx.ulInitialCount.get(),
                                      cashInfoEx.ulPresentedCount.get(),
                                      cashInfoEx.ulRejectCount.get(),
                                      cashInfoEx.ulRetractedCount.get(),
                                      cashInfoEx.ulValues.get(),
                                      cashInfoEx.usNumPhysicalCUs.get(),
                                      cashInfoEx.usStatus.get(),
                                      cashInfoEx.usType.get());
          journalmsg += "\n";
     }
    WriteJournal(journalmsg);
  }

  /**
   * Journals one hopper's identity, counts and limits as a single multi-line message.
   */
  private void LogCashUnit(int cashUnitIndex, COINOUTCASHUNIT cassInfo) {
    String msg = "\tLogCoinCashUnit:";
    msg +=  String.format(" Hopper:{%s}\n",cashUnitIndex);
    msg += " \tCOINOUT.szCashUnitID: "+cassInfo.szCashUnitID.getString();
    msg +=  "\n";
    msg += " \tCOINOUT.Currency: "+cassInfo.szCurrencyID.getString();
    msg +=  "\n";
    msg += " \tCOINOUT.PhysPosName: "+cassInfo.szPhysicalPositionName.getString();
    msg +=  "\n";
    msg += " \tCOINOUT.Count: "+String.valueOf(cassInfo.ulCount.get());
    msg +=  "\n";
    msg += " \tCOINOUT.InitialCount: "+String.valueOf(cassInfo.ulInitialCount.get());
    msg +=  "\n";
    msg += " \tCOINOUT.Maximum: "+String.valueOf(cassInfo.ulMaximum.get());
    msg +=  "\n";
    msg += " \tCOINOUT.Minimum: "+String.valueOf(cassInfo.ulMinimum.get());
    msg +=  "\n";
    msg += " \tCOINOUT.Values: "+String.valueOf(cassInfo.ulValues.get());
    msg +=  "\n";
    msg += " \tCOINOUT.Number: "+String.valueOf(cassInfo.usNumber.get());
    msg +=  "\n";
    msg += " \tCOINOUT.NumPhysCUs: "+String.valueOf(cassInfo.usNumPhysicalCUs.get());
    msg +=  "\n";
    msg += " COINOUT.Status: "+String.valueOf(cassInfo.usStatus.get());
    msg +=  "\n";
    msg += " \tCOINOUT.Type: "+String.valueOf(cassInfo.usType.get());
    msg +=  "\n";
    WriteJournal(msg);
  }

  /**
   * Chooses the message id from transactionType: TR gives 400023, BB 402000, ECHECK 401052, CA
   * 401008, ERROR 403100, and anything else, including "ATM" and the initial empty value, gives
   * 403000.
   */
  private void WriteJournal(String msg) {
     if(transactionType.equalsIgnoreCase("TR")) {
        WriteJournal(msg,MSG400023);
      } else if (transactionType.equalsIgnoreCase("BB")) {
        WriteJournal(msg,MSG402000);
      } else if(transactionType.equalsIgnoreCase("ECHECK")) {
           WriteJournal(msg,MSG401052);
      } else if(transactionType.equalsIgnoreCase("CA")) {
           WriteJournal(msg,MSG401008);
      } else if(transactionType.equalsIgnoreCase("ERROR")) {
           WriteJournal(msg,MSG403100);
      } else {
         WriteJournal(msg,MSG403000);
      }
  }

  /**
   * The text travels through the ASAIDISPENSING_JOURNAL item, so it must be set before
   * journal.Write; each call overwrites the text of the previous one.
   */
  private void WriteJournal(String message, int messageId) {
    dataDictionary.SetDataItem(ASAIDISPENSING_PROP_JOURNAL, message);
    journal.Write(messageId);
  }

  /**
   * Sets the item to an empty string; the e-check and cash-advance branches call these so that
   * only the active transaction item still holds data.
   */
  private void CleanTITOTransaction()
  {
    dataDictionary.SetDataItem("ASAICASHIN_TRANSACTION", "");
  }
  private void CleanCATransaction()
  {
    dataDictionary.SetDataItem("ASAICASHADV_TRANSACTION", "");
  }
  private void CleanECheckTransaction()
  {
    dataDictionary.SetDataItem("ASAIECHECK_TRANSACTION", "");
  }

  // Reads the Coinless kiosk parameter
  private boolean ReadCoinLessValue(){
    // Requests the parameter, then parses the answer with Gson: the Result object's Coinless
    // field, upper-cased, must equal TRUE. Example: "true" gives true, "yes" gives false. A
    // missing Result object or field throws, and the constructor then keeps CoinLess false.
    String strParameter = "Coinless";
    liveOfficeFw.GetKioskParameters(strParameter);
    PCHAR json = new PCHAR(9000);
    dataDictionary.GetDataItem(new PCHAR("ASAILOFW_KIOSKPARAMETERS"), json, new ULONG(0));
    JsonElement jelement = new JsonParser().parse(json.toString());
    JsonObject jobject = jelement.getAsJsonObject();
    jobject = jobject.getAsJsonObject("Result");
    String strParameterValue = jobject.get(strParameter).getAsString().toUpperCase();
    WriteJournal(String.format("CoinLess Vaue {%s} {%s}",strParameterValue, (strParameterValue.compareTo("TRUE") == 0)),MSG400025);
    return (strParameterValue.compareTo("TRUE") == 0 ? true : false);
  }

  /**
   * Requests the patterns for one amount, reads them from ASAILOFW_BILLBREAKPATTERNS, passes the
   * text through Utils.SanitizeBBRules and parses it into an array. Arrays.sort uses
   * BillBreakingRule's natural order, which is the order DispenseByPosition tries the rules in.
   * Any failure, including a sort that throws, returns null.
   */
  private BillBreakingRule[] GetBBRules(int amountToDispense) {
    try {
       trc.traceEntry(251,String.format("ASAIDispenserStep - GetBBRules %s",amountToDispense));
       liveOfficeFw.GetBillBreakPatterns(String.valueOf(amountToDispense));
       PCHAR propertyValue = new PCHAR(3000);
       dataDictionary.GetDataItem(new PCHAR("ASAILOFW_BILLBREAKPATTERNS"), propertyValue, new ULONG(0));
       trc.traceEntry(250,String.format("ASAIDispenserStep - GetBBRules: BBProperty: {%s}", propertyValue.getString()));
       String json = propertyValue.getString();
       json = Utils.SanitizeBBRules(json);
       trc.traceEntry(251,String.format("ASAIDispenserStep - GetBBRules. BB Patterns {%s}", json));
       BillBreakingRule[] bbRules = (BillBreakingRule[])Translator.DeserializeJSON(json, BillBreakingRule[].class);

       // Sort array in ascending order
       Arrays.sort(bbRules);
       WriteJournal(String.format("GetBBRules(%s). BB Patterns {%s}",amountToDispense, Translator.SerializeJSON(bbRules)),MSG402010);
       return bbRules;
    } catch (Exception e) {
      trc.traceEntry(251,"ASAIDispenserStep - GetBBRules Exceptions " + e.getMessage());
    }
    return null;
  }
}
