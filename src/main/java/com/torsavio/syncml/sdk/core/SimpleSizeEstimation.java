/*
 * Estimates the size in bytes of an encoded SyncML message without encoding it. Each element gets
 * a fixed overhead plus the lengths of its strings and binary data, and the overheads are smaller
 * when the MIME type selects WBXML. estimate(SyncMLDocument) seeds the running total sum from the
 * header, then visits each body element through the Visitor callbacks, and each processElement
 * adds that element's share to sum. The per-type estimate methods return a value without touching
 * sum, and the callbacks reuse them, so both paths give the same figure for Sync, Add, Replace,
 * Delete, Move and Map.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement;
import com.torsavio.syncml.sdk.syncmlcodecs.Visitor;

import java.io.IOException;
import java.util.Enumeration;

class SimpleSizeEstimation implements SizeEstimation, Visitor {
    /**
     * True only for the exact WBXML MIME type. Any other string, including one that differs only
     * in case, selects the larger XML overheads.
     */
    private final boolean binary;

    /**
     * Running total that only the visitor callbacks add to. estimate(SyncMLDocument) overwrites it
     * at the start, so totals from earlier documents do not carry over.
     */
    private int sum;

    public SimpleSizeEstimation(String syncMLMimeType) {
        this.binary = syncMLMimeType.equals("application/vnd.syncml+wbxml");
    }

    public int estimate(SyncMLDocument document) throws OperationCancelledException {
        int result = estimate(document.getHeader());
        // Assignment rather than addition discards any total left by an earlier document. For
        // example, in XML mode a header with a 20-character target, a 15-character source and an
        // Emi gives 325 + 35 + 120 = 480, so sum starts at 600.
        sum = result + (binary ? 30 : 120);
        Enumeration all = document.getBody().getElements().elements();
        while (all.hasMoreElements()) {
            // Each element dispatches to its matching processElement overload. If accept throws
            // one of the caught exceptions, the loop moves on to the next element and keeps
            // whatever sum already holds.
            try {
                ((VisitableElement) all.nextElement()).accept(this);
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }
        }
        return sum;
    }

    /**
     * Null strings and null data add nothing. For example, in XML mode a 10-character type, a
     * 4-character target and 200 bytes of data give 130 + 10 + 4 + 200 = 344.
     */
    public int estimate(SyncMLItem item) {
        int result = binary ? 30 : 130;
        if (item.getType() != null) {
            result += item.getType().length();
        }
        if (item.getTarget() != null) {
            result += item.getTarget().length();
        }
        if (item.getSource() != null) {
            result += item.getSource().length();
        }
        if (item.getParentTarget() != null) {
            result += item.getParentTarget().length();
        }
        if (item.getParentSource() != null) {
            result += item.getParentSource().length();
        }
        if (item.getBinaryData() != null) {
            result += item.getBinaryData().length;
        }
        return result;
    }

    /**
     * Every child element must be a SyncMLItem or the cast fails. With two items of 344 each, XML
     * mode gives 130 + 688 = 818.
     */
    public int estimate(SyncMLModificationCommand mod) {
        int result = binary ? 30 : 130;
        for (Enumeration child = mod.getElements().elements(); child.hasMoreElements();) {
            SyncMLItem next = (SyncMLItem) child.nextElement();
            result += estimate(next);
        }

        return result;
    }

    public int estimate(SyncMLSync sync) {
        // Target and source must be non-null, because their lengths are taken without a check.
        return (binary ? 50 : 130) + sync.getTarget().length() + sync.getSource().length();
    }

    public int estimate(SyncMLStatus status) {
        return (binary ? 40 : 170)
                + (status.getSourceRef() == null ? 0 : status.getSourceRef().length())
                + (status.getTargetRef() == null ? 0 : status.getTargetRef().length());
    }

    public int estimate(SyncMLMap map) {
        int result = (binary ? 30 : 130) + map.getTarget().length() + map.getSource().length();

        for (Enumeration all = map.getElements().elements(); all.hasMoreElements();) {
            result += estimate((SyncMLMapItem) all.nextElement());
        }
        return result;
    }

    public void processElement(SyncMLStatus element) {
        sum += (binary ? 40 : 170)
                + (element.getSourceRef() != null ? element.getSourceRef().length() : 0)
                + (element.getTargetRef() != null ? element.getTargetRef().length() : 0);
    }

    public void processElement(SyncMLAlert element) {
        sum += (binary ? 30 : 160) + element.getTarget().length() + element.getSource().length();
    }

    public void processElement(SyncMLGet element) {
        sum += binary ? 30 : 100;
    }

    /**
     * A fixed allowance whatever the content, since nothing in the result is measured.
     */
    public void processElement(SyncMLResult element) {
        sum += binary ? 1024 : 1536;
    }

    public void processElement(SyncMLSync element) {
        sum += estimate(element);
    }

    public void processElement(SyncMLAdd element) {
        sum += estimate(element);
    }

    public void processElement(SyncMLReplace element) {
        sum += estimate(element);
    }

    public void processElement(SyncMLDelete element) {
        sum += estimate(element);
    }

    public void processElement(SyncMLMove element) {
        sum += estimate(element);
    }

    public void processElement(SyncMLMap element) {
        // Adds the same amount that estimate(SyncMLMap) returns, built up step by step directly in
        // sum.
        sum += binary ? 30 : 130;
        sum += element.getTarget().length();
        sum += element.getSource().length();
        for (Enumeration all = element.getElements().elements(); all.hasMoreElements();) {
            sum += estimate((SyncMLMapItem) all.nextElement());
        }
    }

    public int estimate(SyncMLMapItem item) {
        // For example, in XML mode a target and a source of 8 characters each give 100 + 16 = 116.
        return (binary ? 40 : 100) + item.getTarget().length() + item.getSource().length();
    }


    private int estimate(SyncMLHeader header) {
        // Used only to seed the document total. Target and source must be non-null.
        int result = (binary ? 50 : 325) + header.getTarget().length() + header.getSource().length();

        if (header.getEmi() != null) {
            result += binary ? 25 : 120;
        }

        return result;
    }
}
