/*
 * Value formats a cell can use: text, date and time forms, integer and decimal numbers, several
 * dictionary kinds, and GPS coordinates and time.
 */
package com.draderio.grid.cell;

public enum ValueFormat {
    UniValueFormatText,
    UniValueFormatDate,
    UniValueFormatDateAndTime,
    UniValueFormatTime,
    UniValueFormatInt,
    UniValueFormatDouble,
    UniValueFormatLevelDictionary,
    UniValueFormatNoLevelDictionary,
    UniValueFormatGPSX,
    UniValueFormatGPSY,
    UniValueFormatGPSZ,
    UniValueFormatLayoutDictionary,
    UniValueFormatTreeCategorg,
    UniValueFormatGPSTime,
    UniValueFormatGPSX80,
    UniValueFormatGPSY80,
};
