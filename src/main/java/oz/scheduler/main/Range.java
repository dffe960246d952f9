/*
 * Holds an integer start and end, both zero at first, tied to its owner.
 */
package oz.scheduler.main;

/**
 * 범위 정보 (start, end)
 */
class Range
{
    int start;
    int end;
    final TaskInfoManager owner;

    Range(TaskInfoManager owner)
    {
        this.owner = owner;
        start = 0;
        end = 0;
    }
}
